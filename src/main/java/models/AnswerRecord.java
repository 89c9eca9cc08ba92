package models;

/**
 * One answer of the typing game: the expected answer, what was typed, and whether they matched.
 */
public class AnswerRecord {
    private boolean flag;
    private boolean correct;
    private String answer;
    private String typed;
    private String phrase = "";

    public AnswerRecord(boolean flag, boolean correct, String answer, String typed) {
        this.flag = flag;
        this.correct = correct;
        this.answer = answer;
        this.typed = typed;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public String getPhrase() {
        return phrase;
    }

    public boolean isCorrect() {
        return correct;
    }

    public String getAnswer() {
        return answer;
    }

    public String getTyped() {
        return typed;
    }
}
