package com.syritix.service.excellentable.exc_io.utils;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Reads and writes Confluence storage format with jsoup's XML parser, so that {@code ac:} tags survive.
 */
public final class DomUtils {

    private DomUtils() {
    }

    public static Document getContentDom(String body) {
        // the XML parser keeps the markup as it is on output (no pretty printing)
        return Jsoup.parse(body == null ? "" : body, "", Parser.xmlParser());
    }

    /** The Excellentable macro whose {@code excellentableId} (or legacy {@code excellentable-id}) is excId. */
    public static Element findMacroByExcellentableId(String excId, Document dom) {
        for (Element macro : dom.getElementsByTag("ac:structured-macro")) {
            for (Element parameter : macro.children()) {
                String name = parameter.attr("ac:name");
                if ("ac:parameter".equals(parameter.tagName())
                        && ("excellentableId".equals(name) || "excellentable-id".equals(name))
                        && parameter.text().trim().equals(excId)) {
                    return macro;
                }
            }
        }
        return null;
    }

    /** The nearest ancestor of element with the given tag, or null. */
    public static Element closestByTag(String tag, Element element) {
        for (Element parent = element.parent(); parent != null; parent = parent.parent()) {
            if (tag.equals(parent.tagName())) {
                return parent;
            }
        }
        return null;
    }

    /** Saves dom as the body of a new version of page. */
    public static <T extends ContentEntityObject> void updateContent(T page, Document dom, PageManager pageManager) {
        String body = dom.html();
        pageManager.saveNewVersion(page, content -> content.setBodyAsString(body));
    }

    /** Saves dom as the body of a new version of page, with the given version comment. */
    public static <T extends ContentEntityObject> void updateContentWithNewHistoryEntry(T page, Document dom,
                                                                                       String comment, PageManager pageManager) {
        String body = dom.html();
        pageManager.saveNewVersion(page, content -> {
            content.setBodyAsString(body);
            content.setVersionComment(comment);
        });
    }
}
