/*
 * Holds one chat entry as plain strings: sender id, name, picture, post text, time, and the
 * keychat, chat_io, chat_smsleft and chat_anonname values. Callers fill it through setters and
 * read it through getters, and nothing here checks or converts a value.
 */
package com.renrenex;

public class ChatData {
    /**
     * Every field stays null until its setter runs. img and _id can be set but have no getter in
     * this class.
     */
    private String id, name, pic, post, img, time, _id, keychat, chat_io, chat_smsleft, chat_anonname;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getKeychat() {
        return keychat;
    }

    public void setKeychat(String keychat) {
        this.keychat = keychat;
    }

    public String getChat_io() {
        return chat_io;
    }

    public void setChat_io(String chat_io) {
        this.chat_io = chat_io;
    }

    public String getChat_smsleft() {
        return chat_smsleft;
    }

    public void setChat_smsleft(String chat_smsleft) {
        this.chat_smsleft = chat_smsleft;
    }

    public String getChat_anonname() {
        return chat_anonname;
    }

    public void setChat_anonname(String chat_anonname) {
        this.chat_anonname = chat_anonname;
    }
}
