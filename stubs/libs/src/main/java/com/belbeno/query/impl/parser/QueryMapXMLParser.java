// Stands in for the maker's library class com.belbeno.query.impl.parser.QueryMapXMLParser (reads a query map). The
// format is this project's own:
//   <queries>
//     <query name="select_x"><![CDATA[ SELECT ... WHERE id = :id ]]></query>
//   </queries>
// Query texts are trimmed; a query without a name, or a name given twice, makes the map unreadable.
package com.belbeno.query.impl.parser;

import com.belbeno.query.IQueryLoader;
import com.belbeno.query.Query;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class QueryMapXMLParser {

    public IQueryLoader parse(final Reader reader) throws QueryParseException {
        final Document document;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(new InputSource(reader));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new QueryParseException("Cannot read the query map: " + e.getMessage(), e);
        }

        final Element root = document.getDocumentElement();
        if (!ROOT_ELEMENT.equals(root.getTagName())) {
            throw new QueryParseException("The query map must have the root element <" + ROOT_ELEMENT + ">, not <"
                + root.getTagName() + ">", null);
        }

        final Map<String, Query> queries = new HashMap<>();
        final NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            final Element element = (Element)child;
            if (!QUERY_ELEMENT.equals(element.getTagName())) {
                throw new QueryParseException("Unexpected element <" + element.getTagName() + "> in the query map", null);
            }
            final String name = element.getAttribute(NAME_ATTRIBUTE).trim();
            if (name.isEmpty()) {
                throw new QueryParseException("A query in the query map has no name", null);
            }
            if (queries.containsKey(name)) {
                throw new QueryParseException("The query map names the query " + name + " more than once", null);
            }
            queries.put(name, new Query(element.getTextContent().trim()));
        }

        final Map<String, Query> loaded = Collections.unmodifiableMap(queries);
        return loaded::get;
    }

    private static final String ROOT_ELEMENT = "queries";
    private static final String QUERY_ELEMENT = "query";
    private static final String NAME_ATTRIBUTE = "name";
}
