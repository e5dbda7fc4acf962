package com.cydevia.lagusetiaband;

/**
 * The tags of an MP3 file.
 */
public class Mp3Info {
    public String artist;
    public String album;
    public String year;
}
