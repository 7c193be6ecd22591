// Stand-in for the host runtime (ext/nre.jar): only the members the launcher calls.
package javax.baja.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XElem
{
  XElem(Element element) { this.element = element; }

  /** The first child element of that name, or null. */
  public XElem elem(String name)
  {
    List<XElem> elems = elems(name);
    return elems.isEmpty() ? null : elems.get(0);
  }

  public List<XElem> elems(String name)
  {
    List<XElem> elems = new ArrayList<>();
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
      if (node instanceof Element && node.getNodeName().equals(name))
        elems.add(new XElem((Element) node));
    return elems;
  }

  /** The attribute's value, or null when it is absent. */
  public String get(String attribute)
  {
    return element.hasAttribute(attribute) ? element.getAttribute(attribute) : null;
  }

  private final Element element;
}
