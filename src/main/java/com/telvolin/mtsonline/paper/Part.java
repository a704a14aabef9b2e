/*
 * A part of a section holding top-level entries, each a single Item or an ItemGroup of items, plus
 * the number its question numbering starts from. assignIndexes walks the entries in order and
 * hands out consecutive numbers; countItems counts entries with groups expanded to their members.
 */
package com.telvolin.mtsonline.paper;

import java.io.Serializable;
import java.util.List;

public class Part implements Serializable{
	String id;
	boolean allowShuffle = false;
	int questionStart = 1;
	List<ItemGroup>groups; 
	
	/**
	 * Example with questionStart 1: an item-type entry gets 1. A following question-type entry
	 * with questions q and a group of a and b gets display index 2, with q=2, a=3 and b=4, so the
	 * entry shares its first question's number; the next entry gets 5. Skip-type entries consume
	 * no number, and a QuestionGroup numbers only its members.
	 */
	public void assignIndexes() {
		if (groups == null) return;
		
		// 当前 part 的题号从起始值 questionStart 开始依次递增。
		int index = this.questionStart;
		// 刷新当前 part 中的题号。
		for (int i = 0; i < groups.size(); i++) {
			// 刷新独立考题。
			if (groups.get(i).getClass() == Item.class) {
				Item item = (Item) groups.get(i);
				
				if (item.isItem()) {
					item.setDisplayIndex(index);
					++index;
					continue;
				} else if (!item.isQuestion() || item.getQuestions() == null) {
					continue;
				}
				
				item.setDisplayIndex(index);
				List<Question> questions = item.getQuestions();
				for (Question question : questions) {
					if (question.getClass() == QuestionGroup.class) {
						QuestionGroup g = (QuestionGroup) question;
						for (Question q : g.questions) {
							q.setIndex(index);
							index++;
						}
					} else {
						question.setIndex(index);
						index++;
					}
				}
			}
			// 刷新分组考题。
			else {
				for (int k = 0; k < groups.get(i).items.size(); k++) {
					Item item = groups.get(i).items.get(k);
					if (item.isItem()) {
						item.setDisplayIndex(index);
						++index;
						continue;
					} else if (!(item.isQuestion())) {
						continue;
					}
					item.setDisplayIndex(index);
					//第一个子考题的题号和父考题是一样的
					if(item.getQuestions() == null)
						continue;
					for (Question q : item.getQuestions()) {
						if (q.getClass() == QuestionGroup.class) {
							QuestionGroup g = (QuestionGroup) q;
							for (Question question : g.questions) {
								question.setIndex(index);
								++index;
							}
						} else {
							q.setIndex(index);
							++index;
						}
					}
				}
			}
		}
	}
	/**
	 * 
	 * @return 计算实际的题目数，题组求成员数和
	 */
	public int countItems() {
		if (groups == null) return 0;
		
		int index = 0;
		for (int i = 0; i < groups.size(); i++)	{
			// Only objects whose class is exactly Item count as one; any other entry adds its
			// items, so entries item, group of 3 give 4.
			if (groups.get(i).getClass() == Item.class) {
				++index;
			} else {

				for (int k = 0; k < groups.get(i).items.size(); k++) {
					++index;
				}
			}
		}
		
		return index;
	}
	public String getId() {
		return id;
	}
	public List<ItemGroup> getGroups() {
		return groups;
	}
	public void setGroups(List<ItemGroup> groups) {
		this.groups = groups;
	}
	@Override
	public String toString() {
		return "part [" + "id=" + id 
				+ ", allowShuffle=" + allowShuffle 
				+ ", questionStart=" + questionStart 
				+ ", _arrayitemgroup=" + groups 
				+ "]";
	}
}
