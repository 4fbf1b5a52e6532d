/*
 * Holds one high-score entry: a name, a score, a retirement fund value and an optional data tag,
 * with equals and hashCode based on all four fields so that equal entries match in hashed
 * collections.
 */
package com.elbevio.tossboss;

public class Score {
	String name;
	long score;
	long retirementFundValue;
	/**
	 * The constructor does not set this, so it stays null until setDatatag is called.
	 */
	String datatag;
	
	public Score(String name, long score, long retirementFundValue) {
		this.name = name;
		this.score = score;
		this.retirementFundValue = retirementFundValue;
	}

	@Override
	public String toString() {
		return "Score [name=" + name + ", score=" + score + ", retirementFundValue=" + retirementFundValue + ", datatag="
				+ datatag + "]";
	}

	/**
	 * The int is widened to the long field.
	 */
	public void setScore(int theScore) {
		score  = theScore;
	}
	public void setDatatag(String dataTag) {
		datatag = dataTag;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datatag == null) ? 0 : datatag.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		// Folds the 64-bit value by XORing its high and low halves, the same way Long.hashCode
		// does.
		result = prime * result + (int) (retirementFundValue ^ (retirementFundValue >>> 32));
		result = prime * result + (int) (score ^ (score >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Needs an exact class match, so an instance of a subclass is never equal to a plain
		// Score.
		if (getClass() != obj.getClass())
			return false;
		Score other = (Score) obj;
		// Null-safe: two null tags count as equal, and a null tag never equals a non-null one.
		if (datatag == null) {
			if (other.datatag != null)
				return false;
		} else if (!datatag.equals(other.datatag))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (retirementFundValue != other.retirementFundValue)
			return false;
		if (score != other.score)
			return false;
		return true;
	}
	
	
}
