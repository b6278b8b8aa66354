package com.ixletro;

/**
 * One mp3 shipped in the assets: its file name, the path that AssetManager.openFd takes
 * ("folder/file") and the row icon.
 */
public class Song {

    private String fileName;
    private String assetPath;
    private int iconId;

    public Song(String fileName,String assetPath,int iconId)
    {
        this.fileName=fileName;
        this.assetPath=assetPath;
        this.iconId=iconId;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getAssetPath()
    {
        return assetPath;
    }

    public int getIconId()
    {
        return iconId;
    }
}
