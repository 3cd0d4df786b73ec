package common;

/**
 * One reporter group in a spinner: its code (the group seq, "0" = no group) and its name. Two
 * items are equal when their codes are, so a spinner position can be found from the code alone.
 */
public class GroupItem {
	final String code;
	final String name;
	
	public GroupItem(String code, String name) {
		this.code = (code == null ? "" : code);
		this.name = (name == null ? "" : name);
	}
	
	public String getCode() {
		return code;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof GroupItem) && ((GroupItem)o).code.equals(code);
	}
	
	@Override
	public int hashCode() {
		return code.hashCode();
	}
}
