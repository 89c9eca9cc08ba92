package models;

/**
 * One row of the record files list: the file name, its date and its size text.
 */
public class PhraseItem {
    private String fileName;
    private String category;
    private String translateText;

    public PhraseItem(String fileName, String category, String translateText) {
        this.fileName = fileName;
        this.category = category;
        this.translateText = translateText;
    }

    public String getFileName() {
        return fileName;
    }

    public String getCategory() {
        return category;
    }

    public String getTranslateText() {
        return translateText;
    }
}
