package com.zalrebex.zangi.core.model.http;

import java.util.List;

/**
 * Body of the sticker market reply: the packages, the market tabs and the banner package ids.
 */
public class StickersServiceResultItem {
    private List<StickerListItem> stickers;
    private List<StickersTabInfoItem> tabInfo;
    private List<Integer> banners;

    public List<StickerListItem> getStickers() {
        return stickers;
    }

    public void setStickers(List<StickerListItem> stickers) {
        this.stickers = stickers;
    }

    public List<StickersTabInfoItem> getTabInfo() {
        return tabInfo;
    }

    public void setTabInfo(List<StickersTabInfoItem> tabInfo) {
        this.tabInfo = tabInfo;
    }

    public List<Integer> getBanners() {
        return banners;
    }

    public void setBanners(List<Integer> banners) {
        this.banners = banners;
    }
}
