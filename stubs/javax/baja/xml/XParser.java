// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package javax.baja.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class XParser
{
  public static XParser make(InputStream in) { return new XParser(in); }

  private XParser(InputStream in) { this.in = in; }

  /** Reads the stream through (so a jar entry's signers are known), then parses it. */
  public XElem parse() throws Exception
  {
    byte[] bytes = in.readAllBytes();
    in.close();
    return new XElem(DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(bytes)).getDocumentElement());
  }

  private final InputStream in;
}
