/*
 * Holds the per-layer Sat and Sup ratios, the layer scores built from them, and the final product
 * score of one question-versus-example tag match. All values start at 0.0 and isMatching at false;
 * the caller fills the layer fields first and then sets the final score, and setting the final
 * score by either method is the only way isMatching changes.
 */
package com.drarenor.chatbi.common.algorithm.tagMatching;

/**
 * 匹配结果类
 */
public class MatchingResult {
    private double structureSat = 0.0;
    private double structureSup = 0.0;
    private double structureScore = 0.0;
    private double elementSat = 0.0;
    private double elementSup = 0.0;
    private double elementScore = 0.0;
    private double finalScore = 0.0;
    /**
     * Derived and never set on its own: it is true exactly when the last assigned final score is
     * above zero.
     */
    private boolean isMatching = false;

    public MatchingResult() {}

    public double getStructureSat() {
        return structureSat;
    }

    public void setStructureSat(double structureSat) {
        this.structureSat = structureSat;
    }

    public double getStructureSup() {
        return structureSup;
    }

    public void setStructureSup(double structureSup) {
        this.structureSup = structureSup;
    }

    public double getStructureScore() {
        return structureScore;
    }

    public void setStructureScore(double structureScore) {
        this.structureScore = structureScore;
    }

    public double getElementSat() {
        return elementSat;
    }

    public void setElementSat(double elementSat) {
        this.elementSat = elementSat;
    }

    public double getElementSup() {
        return elementSup;
    }

    public void setElementSup(double elementSup) {
        this.elementSup = elementSup;
    }

    public double getElementScore() {
        return elementScore;
    }

    public void setElementScore(double elementScore) {
        this.elementScore = elementScore;
    }

    public double getFinalScore() {
        return finalScore;
    }

    public void setFinalScore(double finalScore) {
        this.finalScore = finalScore;
        // Keeps isMatching in step with a score computed elsewhere, e.g. 0.0 gives false and
        // 3450.5 gives true.
        this.isMatching = finalScore > 0.0;
    }

    public boolean isMatching() {
        return isMatching;
    }

    /**
     * Call only after both layer scores are set; with structureScore 100.5 and elementScore 34.33
     * it yields about 3450.5, and a zero in either layer forces a non-match.
     */
    public void updateFinalScore() {
        this.finalScore = this.structureScore * this.elementScore;
        this.isMatching = this.finalScore > 0.0;
    }

    @Override
    public String toString() {
        return "MatchingResult{" + "structureSat=" + structureSat + ", structureSup=" + structureSup + ", structureScore=" + structureScore + ", elementSat=" + elementSat + ", elementSup=" + elementSup + ", elementScore=" + elementScore + ", finalScore=" + finalScore + ", isMatching=" + isMatching + '}';
    }
}
