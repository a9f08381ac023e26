/*
 * Holds one link found in a message, together with its preview title, description, thumbnail file
 * name and fetch state. An instance is built either from a stored database row or from a message
 * id and URI. LinkPreviewLoader then updates its title, description and state in place after
 * fetching the page.
 */
package com.zalrebex.zangi.core.model.sms.links;

import android.database.Cursor;

import com.zalrebex.zangi.core.model.sms.links.state.LinkState;

public class LinkInfo {
    private String msgId;
    private String convJid;
    private String uri;
    private String title;
    private String description;
    private String imageName;
    /**
     * A new link starts as pending, so the loader will fetch its page.
     */
    private LinkState state = LinkState.NEED_TO_GET_INFO;

    /**
     * Reads every field from the cursor's current row by column name, so the caller must have
     * moved the cursor onto a row that has all seven columns.
     */
    public LinkInfo(Cursor c) {
        int indexId = c.getColumnIndex("table_links_msg_id");
        int indexConvJid = c.getColumnIndex("table_links_conv_jid");
        int indexUri = c.getColumnIndex("table_links_uri");
        int indexState = c.getColumnIndex("table_links_uri_status");
        int indexTitle = c.getColumnIndex("table_links_title");
        int indexDescription = c.getColumnIndex("table_links_description");
        int indexImageName = c.getColumnIndex("table_links_image_name");
        setMsgId(c.getString(indexId));
        setConvJid(c.getString(indexConvJid));
        setUri(c.getString(indexUri));
        // An unknown status code leaves the state at its default NEED_TO_GET_INFO.
        setStateByCode(c.getInt(indexState));
        setTitle(c.getString(indexTitle));
        setDescription(c.getString(indexDescription));
        setImageName(c.getString(indexImageName));
    }

    /**
     * Title, description, image name and conversation stay null until they are set.
     */
    public LinkInfo(String msgId, String uri) {
        this.msgId = msgId;
        this.uri = uri;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getConvJid() {
        return convJid;
    }

    public void setConvJid(String convJid) {
        this.convJid = convJid;
    }

    public LinkState getState() {
        return state;
    }

    public void setState(LinkState state) {
        this.state = state;
    }

    /**
     * Compares the code with each LinkState, so 1 selects WEB_INFO_IS_READY; a code with no match
     * leaves the current state unchanged.
     */
    public void setStateByCode(int code) {
        for (LinkState state : LinkState.values()) {
            if (code == state.getCode()) {
                this.state = state;
                break;
            }
        }
    }
}
