package com.syritix.confluence.plugin.excellentable.comments.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syritix.confluence.plugin.excellentable.TestHost;
import com.syritix.confluence.plugin.excellentable.comments.service.ExcCommentsService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ExcCommentsRestTest {

    private static final String U = "11111111-2222-3333-4444-555555555555";

    /** Table U (legacy id 1) by bob on page 100 in DEV, which eve may not view. */
    private static final String SEED = """
            {"baseUrl": "http://wiki.test", "users": [{"name": "bob", "key": "kbob", "fullName": "Bob B", "email": "bob@x.org", "password": "bob"},
              {"name": "carol", "key": "kcarol", "fullName": "Carol C", "email": "carol@x.org", "password": "carol"},
              {"name": "dave", "key": "kdave", "fullName": "Dave D", "email": "dave@x.org", "password": "dave"},
              {"name": "eve", "key": "keve", "password": "eve"}],
             "spaces": [{"key": "DEV", "name": "Dev", "viewers": ["bob", "carol", "dave"], "editors": ["bob", "carol", "dave"]}],
             "pages": [{"id": 100, "title": "Budget page", "space": "DEV", "creator": "bob", "versions": ["<p/>"]}],
             "sql": ["INSERT INTO EXCELLENTABLEDBV1 (ID, CONTENT_ENTITY_ID, CREATOR) VALUES ('%1$s', 100, 'bob')",
              "INSERT INTO EXCELLENTABLEDB (ID, CONTENT_ENTITY_ID, CREATOR, UUID) VALUES (1, 100, 'bob', '%1$s')"]}"""
            .formatted(U);

    private static HttpResponse<String> post(TestHost host, String user, String commentId, String json) throws Exception {
        return host.call("POST", "comments" + (commentId == null ? "" : "?commentId=" + commentId), user, json);
    }

    private static String add(TestHost host, String user, String commentId, String excId, String message) throws Exception {
        String body = post(host, user, commentId, "{\"excId\": \"" + excId + "\", \"excSheetId\": \"s1\", \"message\": \""
                + message + "\"}").body();
        return JsonParser.parseString(body).getAsJsonObject().get("id").getAsString();
    }

    private static JsonElement get(TestHost host, String user, String path) throws Exception {
        return JsonParser.parseString(host.call("GET", path, user, null).body());
    }

    private static List<String> messages(JsonElement list) {
        List<String> messages = new ArrayList<>();
        list.getAsJsonArray().forEach(c -> messages.add(c.getAsJsonObject().get("message").getAsString().split(" ")[0]
                + c.getAsJsonObject().getAsJsonArray("replies").size()));
        return messages;
    }

    private static List<String> sorted(JsonElement list) {
        return messages(list).stream().sorted().toList();
    }

    /** The mails written since the last call, each as "to|subject end|body", removed. */
    private static List<String> mails(TestHost host) throws Exception {
        Path dir = host.home.resolve("mail");
        List<String> mails = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.sorted().toList()) {
                    String[] text = Files.readString(file).split("\n", 6);
                    mails.add(text[0].substring(4) + "|" + text[2].replaceAll(".* - ", "") + "|" + text[3].substring(13)
                            + "|" + text[5].strip().replace("\n", " "));
                    Files.delete(file);
                }
            }
        }
        mails.sort(null);
        return mails;
    }

    @Test
    void addAndReplyWithTheirMails() throws Exception {
        try (TestHost host = new TestHost(SEED)) {
            var comment = JsonParser.parseString(post(host, "carol", null,
                    "{\"excId\": \"1\", \"excSheetId\": \"s1\", \"message\": \"Totals?\"}").body()).getAsJsonObject();
            String id = comment.get("id").getAsString();
            assertEquals(id + " " + U + " false", comment.get("conversationId").getAsString() + " "
                    + comment.get("excId").getAsString() + " " + comment.get("resolved").getAsBoolean());
            assertEquals(List.of("bob@x.org|New Comment|excellentableLogo|Carol C commented on an Excellentable in \"Budget page\"."
                    + "  Totals?  View it: http://wiki.test/pages/viewpage.action?pageId=100"), mails(host));

            post(host, "carol", null, "{\"excId\": \"" + U + "\", \"excSheetId\": \"s2\", \"message\": "
                    + "\"Ask @[dave](kdave) and @[bob](kbob)\", \"userMentions\": [\"kdave\", \"kbob\", \"kcarol\", \"knobody\"]}");
            List<String> mentionMails = mails(host);
            assertEquals(2, mentionMails.size());
            assertTrue(mentionMails.get(0).matches("bob@x.org\\|You’ve been Mentioned in a Comment\\|excellentableLogo, avatar_bob\\|"
                    + "Carol C mentioned you .*\\(avatar: avatar_bob\\)  Ask dave and bob .*"), mentionMails.get(0));
            assertTrue(mentionMails.get(1).matches("dave@x.org\\|.*Mentioned.*\\|excellentableLogo, avatar_dave\\|.*\\(avatar: avatar_dave\\)  Ask dave and bob .*"));

            var reply = JsonParser.parseString(post(host, "bob", id, "{\"excId\": \"1\", \"message\": \"Fixed\"}").body())
                    .getAsJsonObject();
            assertEquals(id, reply.get("conversationId").getAsString());
            String replyId = reply.get("id").getAsString();
            assertEquals("s1 " + U, host.bean(ExcCommentsService.class).getExcCommentById(replyId)[0].getExcSheetId() + " "
                    + host.bean(ExcCommentsService.class).getExcCommentById(replyId)[0].getExcId());
            assertEquals(reply.get("created"), get(host, "bob", "comments/" + id).getAsJsonObject().get("conversationModified"));
            assertEquals(List.of("carol@x.org|Replied to your Comment|excellentableLogo|Bob B replied to your comment on an "
                    + "Excellentable in \"Budget page\".  Your comment: Totals?  Reply: Fixed  View it: "
                    + "http://wiki.test/pages/viewpage.action?pageId=100"), mails(host));

            // the writer replying to her own comment mails only those she mentions
            post(host, "carol", id, "{\"excId\": \"" + U + "\", \"message\": \"Thanks @[bob](kbob)\", \"userMentions\": [\"kbob\"]}");
            List<String> replyMails = mails(host);
            assertEquals(1, replyMails.size());
            assertTrue(replyMails.get(0).startsWith("bob@x.org|You’ve been Mentioned"));
        }
    }

    @Test
    void listsResolvesHidesDeletedCellsAndDeletes() throws Exception {
        try (TestHost host = new TestHost(SEED)) {
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                ids.add(add(host, "carol", null, i % 2 == 0 ? "1" : U, "m" + i));
                Thread.sleep(5);
            }
            add(host, "bob", ids.get(0), U, "r1");
            add(host, "dave", ids.get(0), U, "r2");
            assertEquals(List.of("m02", "m50", "m40", "m30", "m20"), messages(get(host, "bob", "comments?excId=1")));
            assertEquals(List.of("m10"), messages(get(host, "bob", "comments?excId=" + U + "&commentStartIndex=5")));
            assertEquals(List.of(), messages(get(host, "bob", "comments?excId=1&excSheetId=s9")));
            JsonArray replies = get(host, "bob", "comments/" + ids.get(0) + "?replyStartIndex=1&replyCount=1")
                    .getAsJsonObject().getAsJsonArray("replies");
            assertEquals("r2", replies.get(0).getAsJsonObject().get("message").getAsString());
            assertEquals(1, replies.size());

            String first = ids.get(1);
            assertTrue(host.call("PUT", "comments/" + first, "carol", "{\"message\": \"edited\"}").body().contains("\"edited\""));
            assertTrue(host.call("PUT", "comments/" + first, "carol", "{\"resolved\": true}").body()
                    .contains("\"resolved\":true,\"resolver\":\"carol\""));
            assertEquals(List.of("edited0"), messages(get(host, "bob", "comments?excId=1&resolved=true")));
            assertEquals(List.of("m02", "m50", "m40", "m30", "m20"), messages(get(host, "bob", "comments?excId=1&resolved=false")));
            assertTrue(host.call("PUT", "comments/" + first, "carol", "{\"resolved\": false}").body()
                    .contains("\"resolved\":false,\"resolver\":null"));
            assertEquals(200, host.call("PUT", "comments/" + first, "carol", "{\"excCellDeleted\": true}").statusCode());
            assertFalse(messages(get(host, "bob", "comments?excId=1&commentStartIndex=0")).contains("edited0"));
            assertEquals(404, host.call("GET", "comments/" + first, "bob", null).statusCode());

            String r2 = replies.get(0).getAsJsonObject().get("id").getAsString();
            assertEquals(404, host.call("DELETE", "comments/" + r2, "bob", null).statusCode());
            assertEquals(200, host.call("DELETE", "comments/" + r2, "dave", null).statusCode());
            assertEquals(List.of("m01"), messages(get(host, "bob", "comments?excId=1")).subList(0, 1));
            assertEquals(200, host.call("DELETE", "comments/" + ids.get(0), "carol", null).statusCode());
            assertEquals(404, host.call("GET", "comments/" + ids.get(0), "bob", null).statusCode());
            assertEquals(404, host.call("DELETE", "comments/" + ids.get(0), "carol", null).statusCode());
            assertEquals(List.of("m50", "m40", "m30", "m20"), messages(get(host, "bob", "comments?excId=1")));
        }
    }

    @Test
    void mentionListsGiveEachConversationOnceAsItsTopComment() throws Exception {
        try (TestHost host = new TestHost(SEED)) {
            String a = add(host, "carol", null, U, "a");
            add(host, "bob", a, U, "b says");
            add(host, "carol", a, U, "hi @[dave](kdave)");
            String c = add(host, "carol", null, "1", "c for @[dave](kdave)");
            add(host, "bob", c, U, "b again");
            String d = add(host, "dave", null, U, "d");
            add(host, "bob", d, U, "b on d");
            assertEquals(List.of("a2", "c1", "d1"), sorted(get(host, "bob", "comments/authorMentions?excId=1&resolved=false")));
            assertEquals(List.of("a2", "c1"), sorted(get(host, "carol", "comments/authorMentions?excId=" + U + "&resolved=false")));
            assertEquals(List.of("a2", "c1", "d1"), sorted(get(host, "dave", "comments/mentions?excId=1&resolved=false")));
            assertEquals(List.of("a2", "c1"), sorted(get(host, "carol", "comments/mentions?excId=1&resolved=false&excSheetId=s1")));
            host.call("PUT", "comments/" + d, "dave", "{\"excCellDeleted\": true}");
            assertEquals(List.of("a2", "c1"), sorted(get(host, "bob", "comments/authorMentions?excId=1&resolved=false")));
            host.call("PUT", "comments/" + c, "carol", "{\"resolved\": true}");
            assertEquals(List.of("c1"), sorted(get(host, "dave", "comments/mentions?excId=1&resolved=true")));
            assertEquals(List.of("a2"), sorted(get(host, "dave", "comments/mentions?excId=1&resolved=false")));

            // a user's own list pages conversations, not rows: carol's reply-heavy one takes a single place
            for (String top : List.of("e", "f", "g", "h", "i")) {
                add(host, "carol", null, U, top);
                Thread.sleep(5);
            }
            for (int i = 0; i < 5; i++) {
                add(host, "carol", a, U, "more");
            }
            String own = "comments/authorMentions?excId=1&resolved=false";
            assertEquals(List.of("a7", "f0", "g0", "h0", "i0"), sorted(get(host, "carol", own)));
            assertEquals(List.of("e0"), sorted(get(host, "carol", own + "&commentStartIndex=5")));
        }
    }

    @Test
    void answersErrors() throws Exception {
        try (TestHost host = new TestHost(SEED)) {
            assertEquals(403, post(host, "bob", null, "{\"excSheetId\": \"s1\", \"message\": \"m\"}").statusCode());
            assertEquals(403, post(host, "bob", null, "{\"excId\": \"1\", \"message\": \"m\"}").statusCode());
            HttpResponse<String> unknown = post(host, "bob", null, "{\"excId\": \"7\", \"excSheetId\": \"s1\", \"message\": \"m\"}");
            assertEquals("404 {\"errorMessage\":\"No Excellentable found with the ID 7\"}", unknown.statusCode() + " " + unknown.body());
            assertEquals(404, post(host, "bob", null, "{\"excId\": \"u-x\", \"excSheetId\": \"s1\", \"message\": \"m\"}").statusCode());
            assertEquals(401, post(host, "eve", null, "{\"excId\": \"" + U + "\", \"excSheetId\": \"s1\", \"message\": \"m\"}").statusCode());
            assertEquals(404, post(host, "bob", "nope", "{\"excId\": \"1\", \"message\": \"m\"}").statusCode());

            String id = add(host, "carol", null, U, "m");
            assertEquals(406, host.call("PUT", "comments/" + id, "carol", "{\"excCellDeleted\": true, \"message\": \"x\"}").statusCode());
            assertEquals(406, host.call("PUT", "comments/" + id, "carol", "{\"excCellDeleted\": true, \"resolved\": true}").statusCode());
            assertEquals(403, host.call("PUT", "comments/" + id, "bob", "{\"message\": \"x\"}").statusCode());
            assertEquals(404, host.call("PUT", "comments/nope", "carol", "{\"message\": \"x\"}").statusCode());
            assertEquals(401, host.call("DELETE", "comments/" + id, "eve", null).statusCode());
            assertEquals(401, host.call("GET", "comments/" + id, "eve", null).statusCode());
            assertEquals(401, host.call("GET", "comments?excId=1", "eve", null).statusCode());
            assertEquals(403, host.call("GET", "comments", "bob", null).statusCode());
            assertEquals(403, host.call("GET", "comments/mentions?excId=1", "bob", null).statusCode());
            assertEquals(List.of("m0"), messages(get(host, "carol", "comments?excId=1")));
        }
    }
}
