/*
 * Builds the course item tree in a shared TreeStateManager while a SAX parser reads the manifest.
 * Each item element is added in document order at its nesting depth, and resource elements are
 * collected by identifier. At the end of the document every item takes the sco flag and href of
 * the resource named by its identifierref. The deepest depth is then appended to the shared level
 * list, and the map is cleared.
 */
package com.jalnorio.ims;

import com.jalnorio.ims.item.ImsItem;
import com.jalnorio.tree.treeview.TreeBuilder;
import com.jalnorio.tree.treeview.TreeStateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ImsSAXHandler extends DefaultHandler {
    private TreeStateManager<ImsItem> manager;
    private HashMap<String, ImsItem> map = new HashMap<String, ImsItem>();
    private TreeBuilder<ImsItem> treeBuilder;
    private boolean isItem = false;
    private boolean isTitle = false;
    private StringBuilder titleText = new StringBuilder();
    private ImsItem item;
    private int max = 0;
    private ArrayList<Integer> list;
    /**
     * Starts at -1 so that a top-level item gets depth 0; nested items raise it by one. Example:
     * one item inside another gives depths 0 and 1, so max is 1.
     */
    private int level = -1;

    public ImsSAXHandler(TreeStateManager<ImsItem> manager,
                         ArrayList<Integer> level) {
        this.manager = manager;
        this.treeBuilder = new TreeBuilder<ImsItem>(manager);
        this.list = level;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        visit(null);
        list.add(max);
        map.clear();
    }

    /**
     * Walks the whole tree; items whose identifierref matches no resource keep their default sco
     * and href.
     */
    private void visit(ImsItem id) {
        List<ImsItem> list = manager.getChildren(id);
        for (int i = 0, len = list.size(); i < len; i++) {
            ImsItem item = list.get(i);
            ImsItem tmp = map.get(item.rid);
            if (tmp != null) {
                item.sco = tmp.sco;
                item.href = tmp.href;
            }
            if (!manager.getChildren(item).isEmpty())
                visit(item);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attr) throws SAXException {
        if (localName.equals("item")) {
            item = new ImsItem();
            item.rid = attr.getValue("identifierref");
            item.sid = attr.getValue("identifier");
            item.visible = Boolean.parseBoolean(attr.getValue("isvisible"));
            isItem = true;
            // Nodes are added in document order, so the tree's shape depends only on this depth
            // counter.
            treeBuilder.sequentiallyAddNextNode(item, ++level);
            if (level > max)
                max = level;
        } else if (localName.equals("title")) {
            isTitle = true;
            titleText.setLength(0);
        } else if (localName.equals("resource")) {
            String id = attr.getValue("identifier");
            // With duplicate identifiers, the first resource is kept and later ones are ignored.
            if (!map.containsKey(id)) {
                ImsItem item = new ImsItem();
                String tmp = attr.getValue("adlcp:scormtype");
                if ("sco".equals(tmp))
                    item.sco = true;
                item.href = attr.getValue("href");
                map.put(id, item);
            }
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (localName.equals("item")) {
            isItem = false;
            level--;
        } else if (localName.equals("title"))
            isTitle = false;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        String str = new String(ch, start, length);
        // Text can arrive in several chunks, so each chunk is appended and the whole buffer is
        // copied to the title. Only text seen while isItem is set is stored, and isItem is cleared
        // at every item end tag.
        if (isItem && isTitle) {
            titleText.append(str);
            item.title = titleText.toString();
        }
    }

    public String getResult() {
        return "";
    }

}
