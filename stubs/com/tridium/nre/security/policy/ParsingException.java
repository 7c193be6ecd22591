// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package com.tridium.nre.security.policy;

public class ParsingException extends Exception
{
  public ParsingException(String message) { super(message); }
}
