/*
 * Loads a page by id, parses its stored body into a jsoup DOM with DomUtils, finds the
 * Excellentable macro element by its id, edits that element in place, and saves the whole DOM back
 * through DomUtils. There are two edits: writing a version parameter onto the macro, and moving
 * the macro out of its table and dropping that table. Each save records a version comment whose
 * text is looked up through I18nResolver. A missing page or macro is skipped quietly for the
 * version stamp, but throws IllegalArgumentException for the table conversion.
 */
package com.syritix.confluence.plugin.excellentable.service;

import com.syritix.service.excellentable.exc_io.utils.DomUtils;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluencePageUpdaterImpl implements ConfluencePageUpdater {

    private final Logger logger = LoggerFactory.getLogger(ConfluencePageUpdaterImpl.class);
    /**
     * i18n keys, not display text; the resolved text for the matching key becomes the page's
     * version comment for each kind of save.
     */
    public static String EXC_VERSION_COMMENT = "com.syritix.confluence.plugin.excellentable.save.version.created";
    public static String TABLE_CONVERSION = "com.syritix.confluence.plugin.excellentable.save.table.conversion";
    private final PageManager pageManager;
    private final I18nResolver i18nResolver;

    @Autowired
    public ConfluencePageUpdaterImpl(@ComponentImport PageManager pageManager, @ComponentImport I18nResolver i18nResolver) {
        this.pageManager = pageManager;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public void updateExcMacroWithVersionId(long pageId, String versionId, String excId) {
        logger.debug("Parameters passed - Page ID : {}, version number : {}, exc id : {}", pageId, versionId, excId);
        Page page = this.pageManager.getPage(pageId);
        if (page == null) {
            logger.debug("No Page found, possibly its not created yet, hence skipping storage format update with version!");
            return;
        }
        if (page.isDraft()) {
            logger.debug("Cannot create page version for a draft, skipping EXC version update ...");
            return;
        }
        Document dom = DomUtils.getContentDom(page.getBodyAsString());
        Element macro = DomUtils.findMacroByExcellentableId(excId, dom);
        if (macro == null) {
            logger.debug("Unable to find the concerned excellentable macro with id {}", excId);
            return;
        } else {
            // The DOM is edited before it is saved, because the save below serializes this same
            // Document object.
            putVersionNumber(macro, versionId);
            DomUtils.updateContentWithNewHistoryEntry(page, dom, i18nResolver.getText(EXC_VERSION_COMMENT), pageManager);

        }
    }

    /**
     * Searches the macro and its descendants for elements with ac:name="version" and sets the text
     * of every match to versionId. If there is no match, it appends a new parameter child, e.g.
     * versionId "7" adds <ac:parameter ac:name="version">7</ac:parameter>. Re-setting ac:name on a
     * match leaves it unchanged.
     */
    public void putVersionNumber(Element macro, String versionId) {
        Elements versionElements = macro.getElementsByAttributeValue("ac:name", "version");

        if (!versionElements.isEmpty()) {
            for (Element element : versionElements) {
                element.attr("ac:name", "version").text(versionId);
            }
        } else {
            macro.appendElement("ac:parameter").attr("ac:name", "version").text(versionId + "");
        }
    }

    @Override
    public void replaceConfluenceTableWithExcMacro(String excId, long pageId) {
        Page page = this.pageManager.getPage(pageId);
        if (page == null) {
            throw new IllegalArgumentException("No Page found, possibly its not created yet, hence skipping storage format update with version!");
        }
        Document dom = DomUtils.getContentDom(page.getBodyAsString());
        Element macro = DomUtils.findMacroByExcellentableId(excId, dom);
        if (macro == null) {
            throw new IllegalArgumentException("Unable to find the concerned excellentable macro with id " + excId);
        }

        Element table = DomUtils.closestByTag("table", macro);
        if (table != null) {
            // The macro is placed after the table before the table is removed, so a macro nested
            // inside the table survives the removal.
            table.after(macro);
            table.remove();
        } else {
            throw new IllegalArgumentException("Unable to find the highlighted table");
        }

        // The comment is set on the page itself before the save, because this save call takes no
        // comment argument.
        page.setVersionComment(i18nResolver.getText(TABLE_CONVERSION));

        DomUtils.updateContent(page, dom, pageManager);
    }
}
