package com.ai.ipu.utils.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the maker's com.ai.ipu.utils library, which can't be had here:
 * reads an XML document with dom4j into nested maps. An element E becomes a map
 * with "E_attr" (its attributes, name to value) and "E" (the list of its child elements' maps).
 */
public class Dom4jHelper {

    private final Element root;

    public Dom4jHelper(InputStream in) throws Exception {
        root = new SAXReader().read(in).getRootElement();
    }

    /**
     * @return the root element's map
     */
    public HashMap<String, Object> getAll() {
        return toMap(root);
    }

    private static HashMap<String, Object> toMap(Element element) {
        Map<String, String> attrs = new HashMap<>();
        for (Attribute attr : element.attributes()) {
            attrs.put(attr.getName(), attr.getValue());
        }
        List<Map<String, Object>> children = new ArrayList<>();
        for (Element child : element.elements()) {
            children.add(toMap(child));
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put(element.getName() + "_attr", attrs);
        map.put(element.getName(), children);
        return map;
    }
}
