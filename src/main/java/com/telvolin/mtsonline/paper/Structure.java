/*
 * Root of the structure tree: the ordered sections plus the wait, paused and prohibited texts. The
 * section list stays null until the first addSection.
 */
package com.telvolin.mtsonline.paper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Structure implements Serializable {
	List<Section>sections; 
	String waitText;
	String pausedText;
	String prohibitedText;

	public List<Section> getSections() {
		return sections;
	}

	
	
	public void addSection(Section section){
		if(this.sections  == null)
			this.sections = new ArrayList<Section>();
		this.sections.add(section);
		
	}
	
	@Override
	public String toString() {
		return "struct [_section=" + sections 
				+ ", wait=" + waitText 
				+ ", paused=" + pausedText 
				+ ", prohibited=" + prohibitedText 
				+ "]";
	}
}
