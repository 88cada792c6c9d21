/*
 * Turns a spreadsheet workbook JSON into HTML tables, one per sheet, ordered by each sheet's
 * index. getHTML reads and sorts the sheets, adds an optional evaluation notice and calls
 * appendSheet for each sheet. appendSheet writes a header row and a header column, then every cell
 * up to the sheet's row and column counts, applying merged-cell spans. Helper methods read numbers
 * and strings with defaults, and fetch rows and cells whether the JSON stores them as index-keyed
 * objects or as arrays. Sheet names, cell values and the notice are HTML-escaped before output.
 */
package com.syritix.service.excellentable.exc_io.parser;

import com.syritix.service.excellentable.exc_io.model.ExportOutputType;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Renders a SpreadJS workbook JSON as HTML: one table per sheet, in sheet index order.
 */
public final class JsonHtmlParser {

    /**
     * Used when a sheet gives no rowCount, so a sheet without data still produces 200 empty rows.
     */
    private static final int DEFAULT_ROW_COUNT = 200;
    private static final int DEFAULT_COLUMN_COUNT = 20;

    private JsonHtmlParser() {
    }

    public static String getHTML(String json, boolean isEvaluation, String evalMessage, boolean hideHeaders,
                                 ExportOutputType outputType) {
        // Sheet objects are the values of the "sheets" object, and their keys are ignored. A
        // missing or non-object value gives no tables, but a root that is not an object throws
        // from getAsJsonObject.
        JsonElement sheetsJson = JsonParser.parseString(json).getAsJsonObject().get("sheets");
        List<JsonObject> sheets = new ArrayList<>();
        if (sheetsJson != null && sheetsJson.isJsonObject()) {
            sheetsJson.getAsJsonObject().entrySet().forEach(e -> sheets.add(e.getValue().getAsJsonObject()));
        }
        // Sheets without an index sort as 0. List.sort is stable, so ties keep their order from
        // the JSON object.
        sheets.sort(Comparator.comparingInt(s -> getInt(s, "index", 0)));

        StringBuilder html = new StringBuilder();
        // The notice appears only in evaluation mode and only when a message is given.
        if (isEvaluation && evalMessage != null) {
            html.append("<div class=\"eui-eval-message\">").append(escape(evalMessage)).append("</div>");
        }
        for (int i = 0; i < sheets.size(); i++) {
            // in a PDF every sheet starts on its own page
            boolean newPage = i > 0 && outputType == ExportOutputType.PDF;
            appendSheet(html, sheets.get(i), hideHeaders, newPage);
        }
        return html.toString();
    }

    private static void appendSheet(StringBuilder html, JsonObject sheet, boolean hideHeaders, boolean newPage) {
        int rowCount = getInt(sheet, "rowCount", DEFAULT_ROW_COUNT);
        int columnCount = getInt(sheet, "columnCount", DEFAULT_COLUMN_COUNT);
        // A missing data object is replaced by an empty one, which leaves dataTable null so every
        // cell is written empty.
        JsonObject data = sheet.has("data") ? sheet.getAsJsonObject("data") : new JsonObject();
        JsonElement dataTable = data.get("dataTable");

        // merged cells: the top-left cell carries the span, the others are left out
        Map<Long, int[]> spans = new HashMap<>();
        Set<Long> covered = new HashSet<>();
        if (sheet.has("spans") && sheet.get("spans").isJsonArray()) {
            for (JsonElement e : sheet.getAsJsonArray("spans")) {
                JsonObject span = e.getAsJsonObject();
                int row = getInt(span, "row", 0);
                int col = getInt(span, "col", 0);
                int rows = getInt(span, "rowCount", 1);
                int cols = getInt(span, "colCount", 1);
                // Example: a span at row 1, col 2 with rowCount 2 and colCount 3 stores [2, 3] at
                // (1,2). It marks (1,3), (1,4), (2,2), (2,3) and (2,4) as covered.
                spans.put(key(row, col), new int[]{rows, cols});
                for (int r = row; r < row + rows; r++) {
                    for (int c = col; c < col + cols; c++) {
                        if (r != row || c != col) {
                            covered.add(key(r, c));
                        }
                    }
                }
            }
        }

        html.append(newPage ? "<table style=\"page-break-before: always\">" : "<table>");
        html.append("<caption>").append(escape(getString(sheet, "name"))).append("</caption>");
        if (!hideHeaders) {
            // The header row starts with an empty corner cell that sits above the row numbers.
            html.append("<tr><th></th>");
            for (int c = 0; c < columnCount; c++) {
                html.append("<th>").append(columnName(c)).append("</th>");
            }
            html.append("</tr>");
        }
        for (int r = 0; r < rowCount; r++) {
            html.append("<tr>");
            if (!hideHeaders) {
                // Row labels are 1-based, so data row 0 shows as 1.
                html.append("<th>").append(r + 1).append("</th>");
            }
            JsonElement row = at(dataTable, r);
            for (int c = 0; c < columnCount; c++) {
                // Covered cells are skipped entirely, so the rowspan and colspan of the top-left
                // cell keep the columns aligned.
                if (covered.contains(key(r, c))) {
                    continue;
                }
                html.append("<td");
                int[] span = spans.get(key(r, c));
                if (span != null) {
                    // Any cell listed in spans gets both attributes, even when a count is 1.
                    html.append(" rowspan=\"").append(span[0]).append("\" colspan=\"").append(span[1]).append('"');
                }
                html.append('>');
                JsonElement cell = at(row, c);
                // Only object cells produce text. A missing value writes an empty cell, and a
                // non-primitive value is written as its JSON.
                if (cell != null && cell.isJsonObject()) {
                    html.append(escape(getString(cell.getAsJsonObject(), "value")));
                }
                html.append("</td>");
            }
            html.append("</tr>");
        }
        html.append("</table>");
    }

    /** A, B, ..., Z, AA, AB, ... */
    private static String columnName(int index) {
        StringBuilder name = new StringBuilder();
        // Bijective base 26. Index 0 gives n = 1, which is A. Index 26 gives n = 27: first
        // (27-1)%26 = 0 gives A, then n = 26/26 = 1 gives another A, so AA. Index 701 gives ZZ.
        for (int n = index + 1; n > 0; n = (n - 1) / 26) {
            name.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return name.toString();
    }

    /** Element i of a SpreadJS collection, stored either as an object keyed by index or as an array. */
    private static JsonElement at(JsonElement collection, int i) {
        if (collection == null) {
            return null;
        }
        if (collection.isJsonObject()) {
            // In object form the decimal index is the key, so row 5 sits under "5"; a missing key
            // gives null.
            return collection.getAsJsonObject().get(Integer.toString(i));
        }
        // An array index past the end gives null instead of throwing.
        if (collection.isJsonArray() && i < collection.getAsJsonArray().size()) {
            return collection.getAsJsonArray().get(i);
        }
        return null;
    }

    private static long key(int row, int col) {
        // Packs the row into the high 32 bits and the column into the low ones, so each pair with
        // a non-negative column gets its own key.
        return ((long) row << 32) | col;
    }

    private static int getInt(JsonObject object, String name, int defaultValue) {
        JsonElement e = object.get(name);
        // JsonNull, arrays and objects fall back to the default. A primitive that is not numeric
        // makes getAsInt throw.
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : defaultValue;
    }

    private static String getString(JsonObject object, String name) {
        JsonElement e = object.get(name);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        // Numbers and booleans become their text; arrays and objects are written as their JSON.
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String escape(String text) {
        // Escapes markup characters such as &, < and >, so sheet names and cell values are shown
        // as text rather than read as tags.
        return StringEscapeUtils.escapeHtml(text);
    }
}
