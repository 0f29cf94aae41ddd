// Part of the stand-in backend (see StandInBackend).
package standin.backend;

import org.json.JSONObject;

/** A response: a status and a JSON body, or raw bytes for document downloads. */
final class Reply {
    final int status;
    final JSONObject json;
    final byte[] raw;
    final String contentType;

    private Reply(int status, JSONObject json, byte[] raw, String contentType) {
        this.status = status;
        this.json = json;
        this.raw = raw;
        this.contentType = contentType;
    }

    Reply(int status, JSONObject json) {
        this(status, json, null, null);
    }

    static Reply ok(JSONObject json) {
        return new Reply(200, json);
    }

    static Reply bytes(byte[] data, String contentType) {
        return new Reply(200, null, data, contentType);
    }

    static Reply error(int status, String code) {
        try {
            return new Reply(status, new JSONObject().put("error", code));
        } catch (org.json.JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Thrown to answer at once with an error. */
    static final class Failure extends RuntimeException {
        final Reply reply;

        Failure(Reply reply) {
            super(reply.json == null ? "failure" : reply.json.toString(), null, false, false);
            this.reply = reply;
        }
    }

    static Failure fail(int status, String code) {
        return new Failure(error(status, code));
    }
}
