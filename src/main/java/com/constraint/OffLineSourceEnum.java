package com.constraint;

/**
 * An offline resource: the zip in assets that holds it, and the files that it must contain.
 */
public enum OffLineSourceEnum {
    SOURCE_EN("resource_en.zip", "vad.0.1.bin");

    private final String assetsFileName;
    private final String[] files;

    OffLineSourceEnum(String assetsFileName, String... files) {
        this.assetsFileName = assetsFileName;
        this.files = files;
    }

    public String getAssetsFileName() {
        return assetsFileName;
    }

    public String[] getFiles() {
        return files;
    }
}
