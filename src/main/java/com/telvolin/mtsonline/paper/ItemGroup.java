/*
 * A group of items inside a part, with getters that combine the state of its items; Item
 * subclasses it and overrides those getters with its own values. getItems returns null until the
 * first addItem.
 */
package com.telvolin.mtsonline.paper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemGroup implements Serializable {

	String id;
	int position;
	boolean allowShuffle;
	List<Item> items;

	public Object getContent() {
		return "";
	}
	
	int kind=0;
	
	public ItemGroup(){
		super();
		this.kind=0;
	}
	
	public String getId() {
		return this.id;
	}

	public boolean isAllowShuffle() {
		return allowShuffle;
	}

	public List<Item> getItems() {
		return items;
	}
	
	public long getOpenTimes() {
		return 0;
	}

	public long getOpenDuration() {
		return 0;
	}
	
	public List<Question>getQuestions(){
		return new ArrayList<Question>();
	}
	
	public void addItem(Item item){
		if(this.items == null)
			this.items = new ArrayList<Item>();
		this.items.add(item);
	}

	/**
	 * Returns 1 if any item reports 1, else 0 if any reports 0, else 2; for example, items with 0
	 * and 1 give 1, and items all reporting 2 give 2.
	 */
	public int getFinished(){
		boolean allGood = false, noGood = false;
		for (Item item : getItems()) {
			if(item.getFinished() == 1)
				allGood = true;
			else if (item.getFinished() == 0)
				noGood = true;
		}

		return (allGood)? 1 : (noGood)? 0 : 2;
	}
	
	public int getMarked(){
		int marked = 0;
		for (Item item : getItems()) {
			if (marked == 0) {
				marked = item.getMarked();
				break;
			}
		}
		
		return marked;
	}

	/**
	 * Items with modes 0 and 2 together give 1. Only 2s also give 1, only 0s give 0, and no 0 or 2
	 * gives 1.
	 */
	public int getAnswerMode() {
		boolean mono = false, selective = false;

		for (Item item : getItems()) {
			if(item.getAnswerMode() == 0){
				if(selective)
					return 1;
				mono = true;
			}
			else if(item.getAnswerMode() == 2){
				if(mono)
					return 1;
				selective = true;
			}
				
		}

		return selective? 1: (mono)?0 : 1;
	}
	
	@Override
	public String toString() {
		return "itemgroup [" + "id=" + id + ", position=" + position + ", allowShuffle=" + allowShuffle + ", _arrayitem="
				+ items + "]";
	}
}
