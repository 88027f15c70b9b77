/*
 * Stand-in for the Xiaomi push SDK's MiPushMessage: a pushed message and its payload.
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {

    private final String messageId;
    private final String title;
    private final String description;
    private final String content;

    public MiPushMessage(String messageId, String title, String description, String content) {
        this.messageId = messageId;
        this.title = title;
        this.description = description;
        this.content = content;
    }

    /**
     * Only content has a getter; the SDK also returns title, description, id.
     */
    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MiPushMessage{messageId=" + messageId + ", title=" + title + ", description=" + description
                + ", content=" + content + "}";
    }
}
