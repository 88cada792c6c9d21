/*
 * Field-by-field copies from each legacy V0 active-object entity into its V1 counterpart, plus
 * equality checks for two of the pairs. Callers create the target entity, call copyV0toV1 and then
 * save it, because these methods only call setters and never save or flush. IDs and links to
 * parent entities are not copied, so the target keeps its own generated ID and the caller sets any
 * parent reference. The constants hold the storage-format parameter tags that carry a table's ID
 * inside macro markup.
 */
package com.syritix.confluence.plugin.excellentable.upgrade.util;

import com.syritix.confluence.plugin.excellentable.ao.ETShare;
import com.syritix.confluence.plugin.excellentable.ao.ETShareDetails;
import com.syritix.confluence.plugin.excellentable.ao.ETShareDetails_V0;
import com.syritix.confluence.plugin.excellentable.ao.ETShare_V0;
import com.syritix.confluence.plugin.excellentable.ao.EditHistoryDB;
import com.syritix.confluence.plugin.excellentable.ao.EditHistoryDB_V0;
import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB;
import com.syritix.confluence.plugin.excellentable.ao.ExcellentableDB_V0;
import com.syritix.confluence.plugin.excellentable.evalLicenseCheck.ao.ExcLicenseCheck;
import com.syritix.confluence.plugin.excellentable.evalLicenseCheck.ao.ExcLicenseCheck_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.CollaboratorDB;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.CollaboratorDB_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditConfigDB;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditConfigDB_V0;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditRegisterDB;
import com.syritix.confluence.plugin.excellentable.multiedit.ao.LiveEditRegisterDB_V0;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.PluginVersion;
import com.syritix.confluence.plugin.excellentable.upgrade.ao.PluginVersion_V0;
import com.syritix.confluence.plugin.excellentable.whatsNew.ao.WhatsNewDB;
import com.syritix.confluence.plugin.excellentable.whatsNew.ao.WhatsNewDB_V0;

public class MigrateUtils {

    public static final String EXC_MACRO_ID_START_TAG = "<ac:parameter ac:name=\"excellentable-id\">";
    /**
     * Computed once from the tag string, so it changes automatically if the tag text is edited.
     */
    public static final int START_TAG_LEN = EXC_MACRO_ID_START_TAG.length();
    public static final String EXC_MACRO_ID_STANDARD_TAG = "<ac:parameter ac:name=\"excellentableId\">";

    public static final String NotRequiredKey = "Not Required";

    /**
     * Only the listed columns carry over; the new row's ID stays the one generated on create.
     */
    public static void copyV0toV1(ExcellentableDB_V0 from, ExcellentableDB to) {
        to.setSpaceKey(from.getSpaceKey());
        to.setContentEntityId(from.getContentEntityId());
        to.setContentType(from.getContentType());
        to.setCreated(from.getCreated());
        to.setCreator(from.getCreator());
        to.setUpdated(from.getUpdated());
        to.setUpdater(from.getUpdater());
        to.setAction(from.getAction());
        to.setMetaData(from.getMetaData());
    }

    /**
     * The table link and version number are not set here; the caller assigns them after copying.
     */
    public static void copyV0toV1(EditHistoryDB_V0 from, EditHistoryDB to) {
        to.setAction(from.getAction());
        to.setComment(from.getComment());
        to.setCreated(from.getCreated());
        to.setCreator(from.getCreator());
        to.setBody(from.getBody());
    }

    /**
     * The owning table is not copied; the caller links the share to the migrated table.
     */
    public static void copyV0toV1(ETShare_V0 from, ETShare to) {
        to.setSecretKey(from.getSecretKey());
        to.setFilterString(from.getFilterString());
        to.setReporter(from.getReporter());
    }

    public static void copyV0toV1(ETShareDetails_V0 from, ETShareDetails to) {
        to.setNote(from.getNote());
        to.setWatcher(from.getWatcher());
        to.setWatcherType(from.getWatcherType());
        to.setSharedDate(from.getSharedDate());
    }

    /**
     * The five listed fields are copied as they are; UuidMigrateAgent merges attempts and
     * subscription itself when a matching new record already exists.
     */
    public static void copyV0toV1(WhatsNewDB_V0 from, WhatsNewDB to) {
        to.setUser(from.getUser());
        to.setLocation(from.getLocation());
        to.setAttempts(from.getAttempts());
        to.setVersion(from.getVersion());
        to.setSubscription(from.getSubscription());

    }

    /**
     * Besides the plain copies, a legacy status of exactly 1 also turns on useEinstein.
     */
    public static void copyV0toV1(LiveEditConfigDB_V0 from, LiveEditConfigDB to) {

        to.setStatus(from.getStatus());
        // Any other status leaves the target's useEinstein at whatever value it already had.
        if (from.getStatus() == 1) {
            to.setUseEinstein(true);
        }
        to.setConfluenceId(from.getConfluenceId());
        to.setPublicKey(from.getPublicKey());
        to.setApiKey(from.getApiKey());
        to.setFirebaseUrl(from.getFirebaseUrl());
        to.setFirebaseContext(from.getFirebaseContext());
    }

    public static void copyV0toV1(PluginVersion_V0 from, PluginVersion to) {

        to.setVersion(from.getVersion());
        to.setUpdated(from.getUpdated());
        to.setAdministrator(from.getAdministrator());
    }

    /**
     * UuidMigrateAgent creates this entity with DBParam values instead, so this overload is an
     * alternative path.
     */
    public static void copyV0toV1(ExcLicenseCheck_V0 from, ExcLicenseCheck to) {

        to.setEvalLicense(from.isEvalLicense());
        to.setLicenseApplDate(from.getLicenseApplDate());
    }

    public static void copyV0toV1(CollaboratorDB_V0 from, CollaboratorDB to) {

        to.setUserKey(from.getUserKey());
        to.setLastSeen(from.getLastSeen());
        to.setVersion(from.getVersion());
    }

    public static void copyV0toV1(LiveEditRegisterDB_V0 from, LiveEditRegisterDB to) {

        to.setTried(from.isTried());
    }

    /**
     * Compares the same nine fields that copyV0toV1 copies for tables, stopping at the first pair
     * that differs.
     */
    public static boolean areEqual(ExcellentableDB_V0 V0, ExcellentableDB V1) {
        return compare(V0.getSpaceKey(), V1.getSpaceKey())
                && compare(V0.getContentEntityId(), V1.getContentEntityId()) &&
                compare(V0.getContentType(), V1.getContentType())
                && compare(V0.getCreated(), V1.getCreated()) && compare(V0.getCreator(), V1.getCreator())
                && compare(V0.getUpdated(), V1.getUpdated()) && compare(V0.getUpdater(), V1.getUpdater())
                && compare(V0.getAction(), V1.getAction()) && compare(V0.getMetaData(), V1.getMetaData());
    }

    /**
     * Checks the same five fields that the matching copyV0toV1 copies; the table link and version
     * are not compared.
     */
    public static boolean areEqual(EditHistoryDB_V0 V0, EditHistoryDB V1) {
        return compare(V0.getComment(), V1.getComment()) && compare(V0.getAction(), V1.getAction())
                && compare(V0.getCreated(), V1.getCreated()) && compare(V0.getCreator(), V1.getCreator())
                && compare(V0.getBody(), V1.getBody());

    }

    /**
     * Null-safe equality: compare("a", "a") is true, compare(null, null) is true, and
     * compare(null, "a") or compare("a", null) is false.
     */
    private static <T> boolean compare(T obj1, T obj2) {
        // When obj1 is non-null, the result depends on obj1's equals, so values such as Dates must
        // be equal by their own equals method.
        return obj1 != null && obj1.equals(obj2) ? true : (obj1 == null && obj2 == null ? true : false);
    }
}
