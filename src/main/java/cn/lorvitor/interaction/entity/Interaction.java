/*
 * Gives topics and polls a type code and an id. Two items are equal only if they are of the same
 * concrete class and have the same id, and the hash is that id.
 */
package cn.lorvitor.interaction.entity;

public abstract class Interaction {
	
	public abstract int getType();
	
	public abstract int getId();
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Interaction that = (Interaction) o;

		return getId() == that.getId();
	}
	@Override
	public int hashCode() {
		return getId();
	}
}
