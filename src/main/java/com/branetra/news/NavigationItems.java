/*
 * Section ids MainActivity switches on for drawer selection, titles, back and menu-key handling;
 * the numbers aren't contiguous, and some, such as SECTION_ARTICLE and SECTION_GASTRO, are
 * negative.
 */
package com.branetra.news;

public interface NavigationItems {
    int SECTION_START = 0;
    int SECTION_CATEGORIES = 1;
    int SECTION_FAVOURITES = 2;
    int SECTION_ABO = 3;
    int SECTION_ABO_SERVICE = 4;
    int SECTION_HELP = 5;
    int SECTION_LIST = 13;
    int SECTION_E_PAPER = 7;
    int SECTION_MEDIA = 8;
    int SECTION_WEATHER = -2;
    int SECTION_GALLERY = -2;
    int SECTION_GASTRO = -3;
    int SECTION_REPORTER = -4;
    int SECTION_ARTICLE = -1;
    int SECTION_OFFLINE = 10;
    int SECTION_PUSH = 11;
    int SECTION_FONT = 12;
    int SECTION_IMPRESS = 16;
    int SECTION_AGB = 17;
    int SECTION_DATA_PRIVACY = 18;
    int SECTION_ABOUT = 19;
}
