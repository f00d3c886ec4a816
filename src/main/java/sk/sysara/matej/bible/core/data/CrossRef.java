/*
 * Describes a cross reference from one packed source position to a packed destination range, with
 * a weight and an optional reference string. The destination ends are held twice, as ints here and
 * as Positions in VerseInterval, and each setter on either side updates the other so both stay in
 * step.
 */
package sk.sysara.matej.bible.core.data;

public class CrossRef extends VerseInterval{

	private int src;
	private int destBegin;
	private int destEnd;
	private byte weight;
	private String destRef;
	
	public CrossRef() {
		super();
	}
	
	/**
	 * A single-verse destination: begin and end are the same.
	 */
	public CrossRef(int src, int dest, byte weight) {
		this(src, dest, dest, weight);
	}
	
	public CrossRef(int src, int destBegin, int destEnd, byte weight) {
		super();
		this.src = src;
		this.setDestBegin(destBegin);
		this.setDestEnd(destEnd);
		this.weight = weight;
	}

	public int getSrc() {
		return src;
	}
	
	public void setSrc(int src) {
		this.src = src;
	}
	
	public int getDestBegin() {
		return destBegin;
	}
	
	/**
	 * Calls the superclass setter directly, bypassing the override below; a negative value throws
	 * from the Position constructor.
	 */
	public void setDestBegin(int destBegin) {
		this.destBegin = destBegin;
		super.setStartPosition(new Position(destBegin));
	}
	
	@Override
	public void setStartPosition(Position startPosition) {
		super.setStartPosition(startPosition);
		this.destBegin = startPosition != null ? startPosition.asInt() : 0;
	}

	public int getDestEnd() {
		return destEnd;
	}
	
	public void setDestEnd(int destEnd) {
		this.destEnd = destEnd;
		super.setEndPosition(new Position(destEnd));
	}
	
	@Override
	public void setEndPosition(Position endPosition) {
		super.setEndPosition(endPosition);
		this.destEnd = endPosition != null ? endPosition.asInt() : 0;
	}

	public byte getWeight() {
		return weight;
	}
	
	public void setWeight(byte weight) {
		this.weight = weight;
	}
	
	public String getDestRef() {
		return destRef;
	}
	
	public void setDestRef(String destRef) {
		this.destRef = destRef;
	}
	
	/**
	 * Compares the source, the destination ints, the weight and destRef, where two null destRefs
	 * count as equal; hashCode uses the same fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof CrossRef)) {
			return false;
		}
		final CrossRef other = (CrossRef) obj;
		return this.src == other.src && this.destBegin == other.destBegin && this.destEnd == other.destEnd && this.weight == other.weight &&
				((this.destRef != null && this.destRef.equals(other.destRef)) || (this.destRef == other.destRef));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 7;
		result = prime * result + src;
		result = prime * result + destBegin;
		result = prime * result + destEnd;
		result = prime * result + weight;
		result = prime * result + (destRef != null ? destRef.hashCode() : 0);
		return result;
	}
	
}
