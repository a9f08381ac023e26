/*
 * Kinds of attached file, each holding its lowercase extension text, except UNKNOWN, which holds
 * the uppercase label "FILE" instead of an extension.
 */
package com.zalrebex.zangi.core.enums;

public enum FileExtensionType {
    AUDIO("audio"),
    TXT("txt"),
    CSV("csv"),
    RTF("rtf"),
    PDF("pdf"),
    DOCX("docx"),
    DOC("doc"),
    PPTX("pptx"),
    PPT("ppt"),
    XLSX("xlsx"),
    XLS("xls"),
    UNKNOWN("FILE");

    private String typeStr;

    FileExtensionType(String typeStr) {
        this.typeStr = typeStr;
    }

    public String getTypeStr() {
        return typeStr;
    }
}
