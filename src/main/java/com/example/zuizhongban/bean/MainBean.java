/*
 * Plain data holder for one voice role, built either by Gson from the server list or through the
 * constructor. Only select can change after creation, and MainAdapter reads it to highlight the
 * item.
 */
package com.example.zuizhongban.bean;

/**
 * 变声角色
 * 由服务器返回的 [{"id","name","img","nick"}] 经 Gson 解析，或由试用页直接创建。
 * img 为数字时是本地图片资源 id，其他内容显示默认图标；nick 是提交给服务器的变声类型。
 */
public class MainBean {
    private int id;
    private String name;
    private String img;
    private String nick;
    /**
     * This field is not part of the server JSON, so items parsed by Gson start with it false.
     */
    private boolean select;

    public MainBean(int id, String name, String img, String nick, boolean select) {
        this.id = id;
        this.name = name;
        this.img = img;
        this.nick = nick;
        this.select = select;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public String getNick() {
        return nick;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
