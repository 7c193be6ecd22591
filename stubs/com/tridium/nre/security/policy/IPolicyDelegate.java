// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package com.tridium.nre.security.policy;

public interface IPolicyDelegate {}
