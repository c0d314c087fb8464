/*
 * Holds a file name with its content as text, taken either as a given string or as raw bytes
 * turned into one Base64 line, so both travel as plain string fields.
 */
package com.tormevo.sanctuary.srs.v8.server.services.data;

import java.util.Base64;

public class LicenseFileData {

    private String fileName;
    private String fileContent;

    public LicenseFileData() {
    }

    public LicenseFileData(String name, String content) {
        this.fileName = name;
        this.fileContent = content;
    }

    public LicenseFileData(String name, byte[] bytes) {
        this.fileName = name;
        fileContent = Base64.getEncoder().encodeToString(bytes);
        // Removes carriage returns and line feeds so the stored content is a single unbroken line.
        fileContent = fileContent.replaceAll("\r", "");
        fileContent = fileContent.replaceAll("\n", "");
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String name) {
        this.fileName = name;
    }

    public String getFileContent() {
        return this.fileContent;
    }

    public void setFileContent(String content) {
        this.fileContent = content;
    }

}
