/*
 * Immutable pair of Area.evaluate's score and failure reasons; the list is stored as given, and
 * toString prints both, e.g. score=2 with the two reasons.
 */
package com.brisalio.pointme.wayfinding.model.satisfactionresult;

import java.util.List;

/**
 * How an Area's constraints fared against the beacon data: its score (negative when satisfied)
 * and why each failed constraint failed.
 */
public class SatisfactionResult {
    private final int score;
    private final List<String> failures;

    public SatisfactionResult(int score, List<String> failures) {
        this.score = score;
        this.failures = failures;
    }

    public int getScore() {
        return score;
    }

    @Override
    public String toString() {
        return "SatisfactionResult{score=" + score + ", failures=" + failures + "}";
    }
}
