// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package javax.baja.nre.platform;

public class RuntimeProfile {}
