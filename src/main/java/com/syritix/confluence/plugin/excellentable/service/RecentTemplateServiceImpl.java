/*
 * Keeps comma-separated lists of recently used template theme names at three scopes: the current
 * user, keyed by user key; the space, keyed by space key; and one global record.
 * saveToRecentTemplates repeats the same find-then-create-or-update step for each scope in turn,
 * each step in its own transaction. processTemplates moves the theme to the front of an existing
 * list and caps a growing list at five entries. The method is synchronized, so concurrent calls on
 * this instance cannot interleave a find with a create.
 */
package com.syritix.confluence.plugin.excellentable.service;

import com.syritix.confluence.plugin.excellentable.ao.RecentExcTemplates;
import com.syritix.confluence.plugin.excellentable.ao.RecentExcTemplatesGlobal;
import com.syritix.confluence.plugin.excellentable.ao.RecentExcTemplatesSpace;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecentTemplateServiceImpl implements RecentTemplateService {


    @Autowired
    private ActiveObjects ao;

    @Override
    public synchronized void saveToRecentTemplates(String themeName, String spaceKey) {

        // Requires an authenticated user; the user key, not the username, identifies the per-user
        // record.
        String key = AuthenticatedUserThreadLocal.get().getKey().getStringValue();

        // User Templates AO Start here
        RecentExcTemplates record[] = ao.executeInTransaction(() -> ao.find(RecentExcTemplates.class, Query.select().where("USER_ID = ?", key)));

        // No record yet: a new one starts with this theme alone.
        if (record == null || record.length == 0)
        {
            ao.executeInTransaction(() -> {
                RecentExcTemplates recentExcTemplate = ao.create(RecentExcTemplates.class);
                recentExcTemplate.setUserId(key);
                recentExcTemplate.setRecentExcTemplates(themeName);
                recentExcTemplate.save();
                return recentExcTemplate;
            });
        }
        else
        {
            // Only the first matching record is updated; any further rows with the same user id
            // stay unchanged.
            RecentExcTemplates recentExcTemplate = record[0];
            ao.executeInTransaction(() -> {
                recentExcTemplate.setRecentExcTemplates(processTemplates(themeName, recentExcTemplate.getRecentExcTemplates()).toString());
                recentExcTemplate.save();
                return recentExcTemplate;
            });

        }
        //User Templates AO Ends here


        //Space Templates AO Starts here
        RecentExcTemplatesSpace spaceRecord[] = ao.executeInTransaction(() -> ao.find(RecentExcTemplatesSpace.class, Query.select().where("SPACE_ID = ?", spaceKey)));

        // Same create-or-update step as for the user, keyed by space key.
        if (spaceRecord == null || spaceRecord.length == 0)
        {
            ao.executeInTransaction(() -> {
                RecentExcTemplatesSpace recentExcTemplate = ao.create(RecentExcTemplatesSpace.class);
                recentExcTemplate.setSpaceId(spaceKey);
                recentExcTemplate.setRecentExcTemplates(themeName);
                recentExcTemplate.save();
                return recentExcTemplate;
            });
        }
        else
        {
            RecentExcTemplatesSpace recentExcTemplate = spaceRecord[0];
            ao.executeInTransaction(() -> {
                recentExcTemplate.setRecentExcTemplates(processTemplates(themeName, recentExcTemplate.getRecentExcTemplates()).toString());
                recentExcTemplate.save();
                return recentExcTemplate;
            });
        }
        //Space Templates AO Ends here


        //Global Templates AO Starts here
        RecentExcTemplatesGlobal globalRecord[] = ao.executeInTransaction(() -> ao.find(RecentExcTemplatesGlobal.class));

        if (globalRecord == null || globalRecord.length == 0)
        {
            ao.executeInTransaction(() -> {
                RecentExcTemplatesGlobal recentExcTemplate = ao.create(RecentExcTemplatesGlobal.class);
                recentExcTemplate.setRecentExcTemplates(themeName);
                recentExcTemplate.save();
                return recentExcTemplate;
            });
        }
        else
        {
            RecentExcTemplatesGlobal recentExcTemplate = globalRecord[0];
            ao.executeInTransaction(() -> {
                recentExcTemplate.setRecentExcTemplates(processTemplates(themeName, recentExcTemplate.getRecentExcTemplates()).toString());
                recentExcTemplate.save();
                return recentExcTemplate;
            });
        }
    }


    //Process the previous recently added templates and add new template
    private StringBuilder processTemplates(String themeName, String templatesString) {
        // A stored value such as "a,b,c" becomes [a, b, c].
        String templates[] = templatesString.split(",");
        StringBuilder recentTemplates = new StringBuilder();

        // A known theme is moved to the front, and each earlier entry shifts down one place. The
        // length stays the same: "a,b,c" with c gives "c,a,b".
        if (indexOf(templates, themeName) != -1) {
            for (int i = indexOf(templates, themeName); i > 0; i--) {
                templates[i] = templates[i - 1];
            }
            templates[0] = themeName;
            recentTemplates.append(String.join(",", templates));
        } else {
            // A new theme grows the list by one, up to five, and the oldest entry drops off at the
            // cap: "a,b,c,d,e" with f gives "f,a,b,c,d".
            String recentExcTemplates[] = new String[templates.length + 1 > 5 ? 5 : templates.length + 1];
            for (int i = recentExcTemplates.length - 1; i > 0; i--) {
                recentExcTemplates[i] = templates[i - 1];
            }
            recentExcTemplates[0] = themeName;

            recentTemplates.append(String.join(",", recentExcTemplates));
        }
        return recentTemplates;
    }

    /**
     * Linear search that returns the first index whose entry equals element, or -1; null entries
     * are skipped.
     */
    private int indexOf(String array[], String element) {
        int index = -1;

        for (int i = 0; i < array.length; i++) {
            if (array[i] == null)
                continue;
            if (array[i].equals(element)) {
                index = i;
                break;
            }
        }
        return index;
    }
}
