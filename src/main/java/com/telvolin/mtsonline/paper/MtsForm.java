/*
 * Holds one exam form as a single shared object. It parses the form XML into a FormInfo and a
 * Structure of sections, parts, item groups, items and questions, and keeps a cursor of section,
 * part and item indexes. The navigation methods move that cursor, and the URL methods turn it into
 * the page to show. The form must be built before the struct, and the random seed must be set
 * before loading for it to affect shuffled positions. Save-type script getters set a pending flag,
 * arm a delayed check on the Handler and return a JavaScript call; the page's reply is matched
 * through the consume methods, and the timeout callback fires if a flag is still set when the
 * delay ends.
 */
package com.telvolin.mtsonline.paper;

import android.os.Handler;
import android.util.Log;

import com.telvolin.mtsonline.CustomApplication;
import com.telvolin.mtsonline.ExamState;
import com.telvolin.mtsonline.StateManager;
import com.telvolin.mtsonline.StatusMapper;
import com.telvolin.mtsonline.TestStatus;
import com.telvolin.mtsonline.TimeCallClient;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.GuidBucketing;
import com.telvolin.mtsonline.util.XmlNodeParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field below belongs to the one loaded form. clearInstance drops the object, so the next
 * getInstance starts from an empty form with default indexes and flags.
 */
public class MtsForm {

    /**
     * Created lazily by getInstance and dropped by clearInstance. The script getters test this
     * object's flags rather than those of this.
     */
    private static MtsForm instance = null;
    /**
     * Version attribute of the root element; only loadFromStream fills it in.
     */
    String version;
    FormInfo formData;
    Structure structData;
    /**
     * Returned unchanged by resolveUrl while the exam state is Debug.
     */
    String debugUrl;

    /**
     * Address recorded by startPageTimer for the page whose load is being timed.
     */
    String pageUrl;

    public String toString() {
        return "Mtsform [version=" + version + ", _form=" + formData
                + ", _struct=" + structData + ", debugUrl=" + debugUrl + ", f=" + randomSeed
                + "]";
    }

    public FormInfo getFormData() {
        return formData;
    }

    public void setFormData(FormInfo form) {
        this.formData = form;
    }

    public Structure getStructData() {
        return structData;
    }

    public void setStructData(Structure struct) {
        this.structData = struct;
    }

    /**
     * Builds the form from the first form child and then the struct from the first struct child;
     * buildForm must run first because a remainTime section reads the form duration. Unlike
     * loadFromStream it leaves version as it was. A missing child makes get(0) throw.
     */
    public void loadFromFile(String filepath) throws Exception {

        FileInputStream fis = new FileInputStream(filepath);
        XmlNode mtsform = XmlNodeParser.parse(fis);

        XmlNode formNode = mtsform.getChildrenNamed("form").get(0);
        buildForm(formNode);

        XmlNode structNode = mtsform.getChildrenNamed("struct").get(0);
        this.buildStruct(structNode);
    }

    /**
     * Parses a decimal long; a non-numeric string throws NumberFormatException and keeps the old
     * seed. Call it before loading, since positions are assigned while the XML is being built.
     */
    public void setRandomSeed(String seed) {
        randomSeed = Long.parseLong(seed);
    }

    /**
     * The default of -1 is non-zero, so shuffling still runs when no seed was set. Only a seed of
     * 0 turns every shuffle off, and that also switches markMarked and markFinished to matching
     * questions by array index.
     */
    private long randomSeed = -1;

    public long getRandomSeed() {
        return randomSeed;
    }

    /**
     * Parse time is logged in milliseconds. The form child is built before the struct child so
     * that the last section can derive remainTime from the form duration; each get(0) throws
     * IndexOutOfBoundsException when that child is absent.
     */
    public void loadFromStream(InputStream is) {

        long start = System.currentTimeMillis();
        XmlNode mtsform = XmlNodeParser.parse(is);
        long end = System.currentTimeMillis();
        FileLog.logDebug("mtsform", "读取XML文件时间" + (end - start));
        this.version = mtsform.getAttribute("version");
        XmlNode formNode = mtsform.getChildrenNamed("form").get(0);
        buildForm(formNode);

        XmlNode structNode = mtsform.getChildrenNamed("struct").get(0);
        this.buildStruct(structNode);
    }

    /**
     * Sections are built in document order and only the last child is flagged, which is the only
     * section that can take the remaining time. The prohibited and wait attributes name item ids
     * used later for the prohibited page and for wait detection. The new Structure replaces
     * structData only after every section has been built.
     */
    private void buildStruct(XmlNode structNode) {

        Structure struct = new Structure();
        struct.prohibitedText = structNode.getAttribute("prohibited");
        struct.waitText = structNode.getAttribute("wait");

        for (int i = 0; i < structNode.getChildren().size(); i++) {

            long start = System.currentTimeMillis();
            buildSection(struct, structNode.getChildren().get(i), i == (structNode
                    .getChildren().size() - 1));
            long end = System.currentTimeMillis();
            FileLog.logDebug("mtsform", "解压Section时间" + (end - start));
        }

        this.setStructData(struct);
    }

    /**
     * allowIncreaseTime defaults to true and allowDeductionTime to false when the attributes are
     * absent.
     */
    private void buildSection(Structure struct, XmlNode sectionNode,
                              boolean last) {
        Section section = new Section();

        section.allowDeductionTime = sectionNode.getBoolean(
                "allowDeductionTime", false);
        section.allowIncreaseTime = sectionNode
                .getBoolean("allowIncreaseTime", true);

        // remainTime gives the last section whatever the form duration leaves after the sections
        // already built, skipping those whose type maps to TestStatus.wait. For example, a form of
        // 3600 with earlier sections of 600 (wait), 1200 and 900 leaves 3600 - 1200 - 900 = 1500.
        // A remainTime section that is not last gets 0.
        if (sectionNode.getAttribute("duration", "").equals("remainTime")) {
            if (last) {
                long durLeft = formData.durationValue;
                for (int i = 0; i < struct.sections.size(); i++) {
                    if (StatusMapper.toStatus(struct.sections.get(i).getType()) != TestStatus.wait) {
                        durLeft -= struct.sections.get(i).duration;
                    }
                }

                section.duration = durLeft;

                // Clamped at zero when earlier sections already use the whole form time. Marking
                // it closed makes nextSection reset its duration to the form's remaining time when
                // the section is entered.
                if (section.duration <= 0)
                    section.duration = 0;
                section.closed = true;
            } else {
                section.duration = 0;
            }
        } else {
            // currentDuration starts equal to this and is later lowered by deductTime or
            // updateSectionTime.
            section.duration = sectionNode.getLong("duration");
        }
        section.currentDuration = section.duration;
        section.mode = sectionNode.getAttribute("durationType");
        section.id = sectionNode.getAttribute("id");
        section.review = sectionNode.getAttribute("review");
        section.type = sectionNode.getInt("type");
        // Children other than part and prompt are ignored. Prompts receive the child index counted
        // over all children, parts included.
        for (int i = 0; i < sectionNode.getChildren().size(); i++) {

            if (sectionNode.getChildren().get(i).getName().equals("part")) {
                buildPart(section, sectionNode.getChildren().get(i));
            } else if (sectionNode.getChildren().get(i).getName()
                    .equals("prompt")) {
                buildPrompt(section, sectionNode.getChildren().get(i), i);
            }
        }

        struct.addSection(section);
    }

    private void buildPrompt(Section section, XmlNode promptNode, int index) {
        int type = promptNode.getInt("type");
        Prompt prompt = new Prompt(index + "-" + type);
        prompt.time = promptNode.getLong("time");
        prompt.type = type;

        for (int i = 0; i < promptNode.getChildren().size(); i++) {
            buildMessage(prompt, promptNode.getChildren().get(i));
        }
        section.addPrompt(prompt);
    }

    /**
     * The message text is the node's value. Button labels, the default button and the type are
     * copied from attributes as strings.
     */
    private void buildMessage(Prompt prompt, XmlNode messageNode) {
        DialogMessage message = new DialogMessage();
        message.cancelButtonText = messageNode.getAttribute("cancelButtonText");
        message.defaultButton = messageNode.getAttribute("defaultButton");

        message.content = messageNode.getValue();
        message.okButtonText = messageNode.getAttribute("okButtonText");
        message.type = messageNode.getAttribute("type");
        prompt.addMessage(message);

    }

    /**
     * questionStart defaults to 1. Children named itemgroup or item become entries of one list in
     * document order; other names are skipped. itemCount sums the counts the builders return and
     * is stored against the part id in the section.
     */
    private void buildPart(Section section, XmlNode partNode) {
        Part part = new Part();
        part.allowShuffle = partNode.getBoolean("allowShuffle", false);
        part.id = partNode.getAttribute("id");
        part.questionStart = partNode.getInt("questionStart", 1);
        List<ItemGroup> itemGroups = new ArrayList<ItemGroup>();
        int itemCount = 0;
        for (int i = 0; i < partNode.getChildren().size(); i++) {

            if (partNode.getChildren().get(i).getName().equals("itemgroup")) {

                itemCount += buildItemGroup(part, itemGroups,
                        partNode.getChildren().get(i));
            } else if (partNode.getChildren().get(i).getName().equals("item")) {
                itemCount += buildItem(part, itemGroups, partNode.getChildren()
                        .get(i));
            }
        }


        // 进行item position计算
        if (part.allowShuffle && randomSeed != 0) {
            // Shuffle runs only when the part allows it and the seed is non-zero. Entries keep any
            // position given in the XML, and the others get one from GuidBucketing, indexed by the
            // list size.
            int size = itemGroups.size();

            // 得到已经设置好的position列表
            String alreadyIndexes = "|";
            // Taken positions are kept as a string such as |0|3|, so a lookup of |3| cannot match
            // inside |13|.
            for (int i = 0; i < size; i++) {
                ItemGroup item = itemGroups.get(i);
                if (item.position != -1)
                    alreadyIndexes = alreadyIndexes + item.position + "|";
            }

            for (int i = 0; i < size; i++) {
                ItemGroup item = itemGroups.get(i);

                if (item.position == -1) {
                    int position = GuidBucketing.bucketOf(item.id, randomSeed, size);
                    if (alreadyIndexes.indexOf("|" + position + "|") == -1) {
                        item.position = position;
                        alreadyIndexes = alreadyIndexes + item.position + "|";
                    } else {
                        // On a clash the position moves up by one and wraps from size-1 to 0 until
                        // it finds a free slot. For example, with size 4, positions 2 and 3 taken
                        // and a bucket of 2, it probes 3, then 0, and takes 0.
                        while (alreadyIndexes.indexOf("|" + position + "|") != -1) {
                            if (position < size - 1)
                                position++;
                            else
                                position = 0;

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        item.position = position;
                        alreadyIndexes = alreadyIndexes + item.position + "|";
                    }
                }
            }

            // Sorting by position makes list order the display order. Entries with equal positions
            // keep their relative order, since Collections.sort is stable.
            Collections.sort(itemGroups, new PositionComparator());

        }

        // assignIndexes is called only after the list is in its final order.
        part.setGroups(itemGroups);

        part.assignIndexes();
        section.addPart(part);
        section.putPartCount(part.id, itemCount);

    }

    /**
     * Builds a bare Item placed directly in the part's list. maxOpenDuration and maxOpenTimes
     * default to Integer.MAX_VALUE, position to -1 (no fixed place), questionCount to 1 and type
     * to "item". The reviewCode attribute becomes title, which selectByCode matches.
     */
    private int buildItem(Part part, List<ItemGroup> itemGroups,
                          XmlNode itemNode) {
        int itemCount = 0;

        Item item = new Item();
        item.alias = itemNode.getAttribute("alias");
        item.allowShuffle = itemNode.getBoolean("allowShuffle", false);
        item.autoSaveInterval = itemNode.getInt("autoSaveInterval", 0);
        item.id = itemNode.getAttribute("id");
        item.maxOpenDuration = itemNode.getLong("maxOpenDuration", Integer.MAX_VALUE);
        item.maxOpenTimes = itemNode.getLong("maxOpenTimes", Integer.MAX_VALUE);
        item.position = itemNode.getInt("position", -1);
        item.questionCount = itemNode.getInt("questionCount", 1);
        item.type = itemNode.getAttribute("questionType", "item");
        item.title = itemNode.getAttribute("reviewCode");
        item.part = part;


        // Questions are added in document order whether they stand alone or sit inside a
        // questiongroup; other children are ignored.
        for (int i = 0; i < itemNode.getChildren().size(); i++) {

            if (itemNode.getChildren().get(i).getName().equals("questiongroup")) {

                itemCount += buildQuestionGroup(item,
                        itemNode.getChildren().get(i));
            } else if (itemNode.getChildren().get(i).getName()
                    .equals("question")) {
                itemCount += buildQuestionInItem(item, itemNode.getChildren()
                        .get(i));
            }
        }

        // 进行question position计算
        if (item.allowShuffle && randomSeed != 0 && item.questions != null) {
            // Questions get positions the same way as entries in a part, but their list is not
            // sorted. Questions stay in document order, and position+1 is the number the page
            // reports, which markMarked and markFinished match on.
            int size = item.questions.size();

            // 得到已经设置好的position列表
            String alreadyIndexes = "|";
            for (int i = 0; i < size; i++) {
                Question question = item.questions.get(i);
                if (question.position != -1)
                    alreadyIndexes = alreadyIndexes + question.position + "|";
            }

            for (int i = 0; i < size; i++) {
                Question question = item.questions.get(i);
                if (question.position == -1) {
                    int position = GuidBucketing.bucketOf(question.id,
                            randomSeed, size);
                    if (alreadyIndexes.indexOf("|" + position + "|") == -1) {
                        question.position = position;
                        alreadyIndexes = alreadyIndexes + question.position
                                + "|";
                    } else {
                        while (alreadyIndexes.indexOf("|" + position + "|") != -1) {
                            if (position < size - 1)
                                position++;
                            else
                                position = 0;

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        question.position = position;
                        alreadyIndexes = alreadyIndexes + question.position
                                + "|";
                    }
                }
            }
        }

        // Added only after its questions are placed, so the part's list receives a complete item.
        itemGroups.add(item);

        // The count returned to the part is 1 when isItem() holds and 0 when isSkip() holds;
        // otherwise it is the sum of the question counts. For example, an item with a 3-question
        // group and 2 loose questions returns 5 when neither holds.
        if (item.isItem()) {
            itemCount = 1;
        } else if (item.isSkip()) {
            itemCount = 0;
        }

        return itemCount;
    }

    /**
     * Every child counts as one question whatever its name, so the returned count equals the
     * number of children.
     */
    private int buildQuestionGroup(Item item, XmlNode questiongroup) {
        int itemCount = 0;

        QuestionGroup qgroup = new QuestionGroup();
        qgroup.allowShuffle = questiongroup.getBoolean("allowShuffle", false);
        qgroup.id = questiongroup.getAttribute("id");
        qgroup.position = questiongroup.getInt("position", -1);
        qgroup.reviewCode = questiongroup.getAttribute("reviewCode");



        for (int i = 0; i < questiongroup.getChildren().size(); i++) {
            buildQuestionInGroup(qgroup, questiongroup.getChildren().get(i));
            itemCount++;
        }

        // 进行question position计算
        if (qgroup.allowShuffle && randomSeed != 0 && qgroup.questions != null) {
            // Same placement as for an item's questions, applied within this group's own question
            // list.
            int size = qgroup.questions.size();

            // 得到已经设置好的position列表
            String alreadyIndexes = "|";
            for (int i = 0; i < size; i++) {
                Question question = qgroup.questions.get(i);
                if (question.position != -1)
                    alreadyIndexes = alreadyIndexes + question.position + "|";
            }

            for (int i = 0; i < size; i++) {
                Question question = qgroup.questions.get(i);
                if (question.position == -1) {
                    int position = GuidBucketing.bucketOf(question.id,
                            randomSeed, size);
                    if (alreadyIndexes.indexOf("|" + position + "|") == -1) {
                        question.position = position;
                        alreadyIndexes = alreadyIndexes + question.position
                                + "|";
                    } else {
                        while (alreadyIndexes.indexOf("|" + position + "|") != -1) {
                            if (position < size - 1)
                                position++;
                            else
                                position = 0;

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        question.position = position;
                        alreadyIndexes = alreadyIndexes + question.position
                                + "|";
                    }
                }
            }

        }

        // The group is added to the item as a single entry after its questions are placed.
        item.addQuestion(qgroup);

        return itemCount;
    }

    /**
     * Always counts one. A position of -1 leaves the question free to be bucketed by its item.
     */
    private int buildQuestionInItem(Item item, XmlNode itemNode) {
        Question question = new Question();
        question.allowShuffle = itemNode.getBoolean("allowShuffle", false);
        question.id = itemNode.getAttribute("id");
        question.position = itemNode.getInt("position", -1);
        question.reviewCode = itemNode.getAttribute("reviewCode");

        item.addQuestion(question);
        return 1;
    }

    /**
     * Same fields as buildQuestionInItem, but the question goes into the group.
     */
    private int buildQuestionInGroup(QuestionGroup group, XmlNode itemNode) {
        Question question = new Question();
        question.allowShuffle = itemNode.getBoolean("allowShuffle", false);
        question.id = itemNode.getAttribute("id");
        question.position = itemNode.getInt("position", -1);
        question.reviewCode = itemNode.getAttribute("reviewCode");
        group.addQuestion(question);
        return 1;
    }

    /**
     * Same as buildItem, except that the item records its group and is added to that group instead
     * of the part's list. The isItem and isSkip count rule is the same.
     */
    private int buildItemInGroup(Part part, ItemGroup group, XmlNode itemNode) {
        int itemCount = 0;

        Item item = new Item();
        item.alias = itemNode.getAttribute("alias");
        item.allowShuffle = itemNode.getBoolean("allowShuffle", false);
        item.autoSaveInterval = itemNode.getInt("autoSaveInterval", 0);
        item.id = itemNode.getAttribute("id");
        item.maxOpenDuration = itemNode.getLong("maxOpenDuration", Integer.MAX_VALUE);
        item.maxOpenTimes = itemNode.getLong("maxOpenTimes", Integer.MAX_VALUE);
        item.position = itemNode.getInt("position", -1);
        item.questionCount = itemNode.getInt("questionCount", 1);
        item.type = itemNode.getAttribute("questionType", "item");
        item.title = itemNode.getAttribute("reviewCode");
        item.group = group;
        item.part = part;


        for (int i = 0; i < itemNode.getChildren().size(); i++) {

            if (itemNode.getChildren().get(i).getName().equals("questiongroup")) {

                itemCount += buildQuestionGroup(item,
                        itemNode.getChildren().get(i));
            } else if (itemNode.getChildren().get(i).getName()
                    .equals("question")) {
                itemCount += buildQuestionInItem(item, itemNode.getChildren()
                        .get(i));
            }
        }

        // 进行question position计算
        if (item.allowShuffle && randomSeed != 0 && item.questions != null) {
            int size = item.questions.size();

            // 得到已经设置好的position列表
            String alreadyIndexes = "|";
            for (int i = 0; i < size; i++) {
                Question question = item.questions.get(i);
                if (question.position != -1)
                    alreadyIndexes = alreadyIndexes + question.position + "|";
            }

            for (int i = 0; i < size; i++) {
                Question question = item.questions.get(i);
                if (question.position == -1) {
                    int position = GuidBucketing.bucketOf(question.id,
                            randomSeed, size);
                    if (alreadyIndexes.indexOf("|" + position + "|") == -1) {
                        question.position = position;
                        alreadyIndexes = alreadyIndexes + question.position
                                + "|";
                    } else {
                        while (alreadyIndexes.indexOf("|" + position + "|") != -1) {
                            if (position < size - 1)
                                position++;
                            else
                                position = 0;

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        question.position = position;
                        alreadyIndexes = alreadyIndexes + question.position
                                + "|";
                    }
                }
            }

        }



        group.addItem(item);

        if (item.isItem()) {
            itemCount = 1;
        } else if (item.isSkip()) {
            itemCount = 0;
        }

        return itemCount;
    }

    /**
     * Every child is built as an item whatever its name, and the count returned is the sum of the
     * items' counts. Items inside a shuffled group are placed and sorted within the group;
     * buildPart then places the group itself among the part's entries.
     */
    private int buildItemGroup(Part part, List<ItemGroup> itemGroups,
                               XmlNode itemNode) {
        int itemCount = 0;

        ItemGroup group = new ItemGroup();
        group.allowShuffle = itemNode.getBoolean("allowShuffle", false);
        group.id = itemNode.getAttribute("id");
        group.position = itemNode.getInt("position", -1);

        for (int i = 0; i < itemNode.getChildren().size(); i++) {
            itemCount += buildItemInGroup(part, group, itemNode.getChildren()
                    .get(i));

        }

        // 进行item position计算
        if (group.allowShuffle && randomSeed != 0) {
            // Uses the size of the group's item list, with the same probing and sort as in
            // buildPart.
            int size = group.items.size();

            // 得到已经设置好的position列表
            String alreadyIndexes = "|";
            for (int i = 0; i < size; i++) {
                Item item = group.items.get(i);
                if (item.position != -1)
                    alreadyIndexes = alreadyIndexes + item.position + "|";
            }

            for (int i = 0; i < size; i++) {
                Item item = group.items.get(i);

                if (item.position == -1) {
                    int position = GuidBucketing
                            .bucketOf(item.id, randomSeed, size);
                    if (alreadyIndexes.indexOf("|" + position + "|") == -1) {
                        item.position = position;
                        alreadyIndexes = alreadyIndexes + item.position + "|";
                    } else {
                        while (alreadyIndexes.indexOf("|" + position + "|") != -1) {
                            if (position < size - 1)
                                position++;
                            else
                                position = 0;

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        item.position = position;
                        alreadyIndexes = alreadyIndexes + item.position + "|";
                    }
                }
            }

            Collections.sort(group.items, new PositionComparator());

        }



        itemGroups.add(group);

        return itemCount;
    }

    /**
     * Reads the form's leaf children by name. A repeated name overwrites the earlier value, and
     * unknown names are skipped. Long.valueOf throws NumberFormatException on a non-numeric
     * duration, which aborts the load. The remaining time starts equal to the full duration.
     */
    void buildForm(XmlNode formNode) {
        FormInfo form = new FormInfo();

        for (int i = 0; i < formNode.getChildren().size(); i++) {

            if (formNode.getChildren().get(i).getName().equals("id")) {
                form.id = formNode.getChildren().get(i).getValue();
            } else if (formNode.getChildren().get(i).getName().equals("name")) {
                form.name = formNode.getChildren().get(i).getValue();
            } else if (formNode.getChildren().get(i).getName().equals("code")) {
                form.code = formNode.getChildren().get(i).getValue();
            } else if (formNode.getChildren().get(i).getName()
                    .equals("description")) {
                form.description = formNode.getChildren().get(i).getValue();
            } else if (formNode.getChildren().get(i).getName()
                    .equals("lastUpdatedTime")) {
                form.lastUpdatedTime = formNode.getChildren().get(i).getValue();
            } else if (formNode.getChildren().get(i).getName()
                    .equals("platform")) {
                form.platform = formNode.getChildren().get(i).getValue();
            } else if (formNode.getChildren().get(i).getName()
                    .equals("revision")) {
                form.revision = formNode.getChildren().get(i).getValue();
            } else if (formNode.getChildren().get(i).getName().equals("type")) {
                form.type = formNode.getChildren().get(i).getValue();

            } else if (formNode.getChildren().get(i).getName()
                    .equals("duration")) {
                form.durationValue = Long.valueOf(formNode.getChildren().get(i)
                        .getValue());
                form.currentDurationValue = form.durationValue;
                form.durationType = formNode.getChildren().get(i)
                        .getAttribute("type");
            }
        }

        this.setFormData(form);
    }

    /**
     * Creates the form on first use. That first call must happen on a thread with a Looper,
     * because the handler field is created with new Handler().
     */
    public static MtsForm getInstance() {
        if (instance == null) {
            instance = new MtsForm();
        }
        return instance;

    }

    /**
     * Cursor of the current section; together with partIndex and itemIndex it names the page
     * shown. itemIndex counts items across the part's entries: a group contributes each of its
     * items, and a bare item counts once.
     */
    int sectionIndex = 0;

    public Section getCurrentSection() {
        return this.structData.sections.get(sectionIndex);
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    int partIndex = 0;

    public Part getCurrentPart() {
        return getCurrentSection().parts.get(partIndex);
    }

    int itemIndex = 0;


    /**
     * Walks the entries, counting a group's members one by one and a bare Item as one, until the
     * count reaches itemIndex. For example, with entries [Item A, group{B, C}, Item D] and
     * itemIndex 2 it returns C. Returns null when itemIndex is past the last item.
     */
    public Item getCurrentItem() {

        List<ItemGroup> itemGroups = this.getCurrentPart().groups;
        int count = 0;
        for (int i = 0; i < itemGroups.size(); i++) {
            if (itemGroups.get(i).getClass() != Item.class) {
                for (int k = 0; k < itemGroups.get(i).items.size(); k++) {
                    if (count == itemIndex) {
                        return itemGroups.get(i).items.get(k);
                    }
                    count++;
                }
            } else {
                if (itemIndex == count) {
                    return (Item) itemGroups.get(i);
                }
                count++;
            }
        }

        return null;
    }

    public void resetPartIndex() {
        partIndex = 0;
    }

    public void resetItemIndex() {
        itemIndex = 0;
    }

    /**
     * True while the cursor is not on the last section.
     */
    public boolean hasNextSection() {
        if (sectionIndex < this.structData.sections.size() - 1) {
            return true;
        }

        return false;
    }

    /**
     * Leaves partIndex and itemIndex untouched; callers reset them.
     */
    public boolean nextSection() {
        if (sectionIndex < this.structData.sections.size() - 1) {
            sectionIndex++;
            // 重新设置时间
            Section section = getCurrentSection();
            if (section.getReduceTime() > 0) {
            }

            // The closed (remainTime) section takes whatever form time is left when it is entered,
            // so time left over from earlier sections carries into it. For example, 1700 left on
            // the form gives the section 1700.
            if (section.isClosed()) {
                section.setDuration(formData.currentDurationValue);
                section.setCurrentDuration(formData.currentDurationValue);
            }

            return true;
        }

        return false;
    }

    /**
     * Puts the cursor on the last item of the last part of the previous section, so stepping back
     * lands on the page just before the section boundary.
     */
    public boolean previousSection() {
        if (sectionIndex > 0) {
            sectionIndex--;

            partIndex = getCurrentSection().parts.size() - 1;
            itemIndex = this.getCurrentPart().countItems() - 1;

            return true;
        }
        return false;
    }

    /**
     * Moves within the part, then to the next part, then to the next section. On the last item of
     * the last section nothing changes.
     */
    public boolean nextItem() {
        FileLog.logDebug("mtsform", "next item");
        if (itemIndex < this.getCurrentPart().countItems() - 1)
            itemIndex++;
        else {
            if (nextPart()) {
                resetItemIndex();
            } else {
                if (nextSection()) {
                    resetPartIndex();
                    resetItemIndex();



                    Section section = getCurrentSection();

                    try {
                        long duration = section.getCurrentDuration();
                        TimeCallClient.getInstance().addTimeCall(Session.getInstance().getUuid(), 0, true,
                                duration * 1000, "section://" + section.getId());
                        List<Prompt> prompts = section.getPrompts();
                        if (prompts != null) {
                            for (int k = 0; k < prompts.size(); k++) {
                                Prompt p = prompts.get(k);
                                // Prompts of type 2 or 20 get a timer that fires p.time before the
                                // section ends; for example, 1800 with a time of 300 fires at
                                // 1500. If the time reaches or passes the duration by less than
                                // 10, the timer fires after 5. A larger overshoot, such as a time
                                // of 100 on a 60 section, skips the prompt.
                                if (p.getType() == 2 || p.getType() == 20) {
                                    long promptDuration = duration - p.getTime();
                                    if (promptDuration <= 0) {
                                        if (p.getTime() - duration < 10)
                                            promptDuration = 5;
                                        else
                                            continue;
                                    }

                                    TimeCallClient
                                            .getInstance()
                                            .addTimeCall(
                                                    Session.getInstance()
                                                            .getUuid(),
                                                    0,
                                                    true,
                                                    promptDuration * 1000,
                                                    "section://" + section.getId(),
                                                    "prompt://" + p.getId());
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while registering timers is logged, and the move already
                        // made stands.
                        FileLog.logException("mtsform", e);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Steps back within the part, then to the last item of the previous part. It stops at the
     * first item of the section and never crosses into the previous section, which previousSection
     * handles.
     */
    public boolean previousItem() {
        if (itemIndex > 0)
            itemIndex--;
        else {
            if (previousPart()) {
                int itemCount = getCurrentPart().countItems();
                itemIndex = itemCount - 1;
            }
        }
        return false;
    }

    /**
     * Moves only within the current section and reports whether it moved.
     */
    boolean previousPart() {
        if (partIndex > 0) {
            partIndex--;
            return true;
        }
        return false;
    }

    /**
     * Moves only within the current section and reports whether it moved; the caller decides
     * whether to advance the section.
     */
    boolean nextPart() {
        if (partIndex < getCurrentSection().parts.size() - 1) {
            partIndex++;
            return true;
        }


        return false;
    }



    String getItemUrl(boolean updateOpenTime) throws Exception {
        Item item = this.getCurrentItem();

        if (item.isOverLimit())
            throw new Exception("@prohibited");

        if (item.hasId(this.structData.waitText)) {
            throw new Exception("@wait");
        }

        if (itemHandler != null) {
            itemHandler.handleItem(item);
        }

        if (updateOpenTime)
            item.incrementTimes();

        String actualUrl = getBaseUrl() + "items/" + item.getId()
                + "/index.html";

        return actualUrl;
    }

    public String getBaseUrl() {
        try {
            if (CustomApplication.getInstance().isEnabled()) {
                return "file://" + CustomApplication.getInstance().getFilePath()
                        + "/";
            }
        } catch (Exception e) {
            FileLog.logException("mtsform", e);
        }

        return "file://" + FileUtils.getFormDir();
    }

    /**
     * Searches every section, sets the cursor to the match and returns the item; a blank guid
     * returns null without moving. A guid equal to a group's own id moves the cursor to that
     * group's first item but returns null.
     */
    public Item findItem(String guid) {
        if (guid == null || guid.trim().equals(""))
            return null;

        List<Section> sections = structData.sections;
        for (int i = 0; i < sections.size(); i++) {

            Section section = sections.get(i);
            for (int j = 0; j < section.parts.size(); j++) {
                Part part = section.parts.get(j);
                // This local counter shadows the field and is counted as in getCurrentItem, so it
                // can be copied into the cursor directly.
                int itemIndex = 0;
                for (int k = 0; k < part.groups.size(); k++) {
                    if (part.groups.get(k).getClass() == ItemGroup.class) {

                        if (part.groups.get(k).getId().trim().equals(guid)) {
                            this.sectionIndex = i;
                            this.partIndex = j;
                            this.itemIndex = itemIndex;
                            return null;
                        }




                        for (int t = 0; t < part.groups.get(k).items.size(); t++) {
                            if (part.groups.get(k).items.get(t).id.trim()
                                    .equals(guid.trim())) {

                                this.sectionIndex = i;
                                this.partIndex = j;
                                this.itemIndex = itemIndex;
                                return part.groups.get(k).items.get(t);
                            }

                            itemIndex++;
                        }
                    } else {
                        if (part.groups.get(k).id.trim().equals(guid.trim())) {

                            this.sectionIndex = i;
                            this.partIndex = j;
                            this.itemIndex = itemIndex;
                            return (Item) part.groups.get(k);
                        }

                        itemIndex++;
                    }
                }
            }
        }


        return null;
    }

    /**
     * Sets the section with that id to the given total and its remaining time to the total minus
     * the time used; for example, 1800 and 600 leave 1200. The result is not clamped, and false
     * means no section id matched.
     */
    public boolean updateSectionTime(String guid, long item, long section) {
        for (int i = 0; i < structData.sections.size(); i++) {
            if (structData.sections.get(i).id.equals(guid)) {
                structData.sections.get(i).duration = section;
                structData.sections.get(i).currentDuration = section - item;
                return true;
            }
        }

        return false;
    }


    /**
     * Ignores text. When the item reports question text, every question is set to opened state 2.
     * Returns 2, or 0 if anything throws.
     */
    public int markOpened(Item item, String text) {
        if (item == null)
            return 0;

        try {
            if (item.hasQuestionText()) {
                if (item.getQuestions() != null) {
                    for (Question q : item.getQuestions()) {
                        q.setOpened(2);
                    }
                }
            }
            return 2;

        } catch (Exception e) {
            FileLog.logException("mtsform", e);
            return 0;
        }
    }

    /**
     * Parses text as a JSON array of {no, flags:{isMarked}}. Returns 2 when every entry is marked
     * (isMarked 2), 1 when marked and unmarked entries are mixed, and 0 when none is marked, the
     * array is empty or parsing fails. An entry without flags returns -1 at once, after earlier
     * entries have already been applied.
     */
    public int markMarked(Item item, String text) {
        if (item == null)
            return 0;

        try {
            JSONArray array = new JSONArray(text);

            boolean anyMarked = false;
            boolean anyUnmarked = false;

            for (int i = 0; i < array.length(); i++) {

                JSONObject entry = array.getJSONObject(i);

                int no = entry.getInt("no");
                JSONObject flags = entry.optJSONObject("flags");
                if (flags == null)
                    return -1;

                int marked = flags.getInt("isMarked");

                if (marked == 2) {
                    anyMarked = true;
                } else {
                    anyUnmarked = true;
                }

                // With shuffling active, no is the one-based display number and is matched against
                // position+1, so a question at position 2 takes the entry with no 3. Otherwise
                // entries map to questions by array index, but only when the two counts agree.
                if (item.allowShuffle && randomSeed != 0) {
                    if (item.getQuestions() != null) {
                        for (int k = 0; k < item.getQuestions().size(); k++) {
                            Question q = item.getQuestions().get(k);
                            if (q.getPosition() + 1 == no)
                                q.setMarked(marked == 2 ? 2 : 0);
                        }
                    }
                } else if (item.getQuestions() != null
                        && item.getQuestions().size() == array.length()) {
                    Question q = item.getQuestions().get(i);
                    q.setMarked(marked == 2 ? 2 : 0);
                }
            }

            if (anyMarked && anyUnmarked)
                return 1;
            else if (anyMarked)
                return 2;
            else
                return 0;

        } catch (Exception e) {
            FileLog.logException("mtsform", e);
            return 0;
        }
    }

    /**
     * Each entry needs a response string; a missing one throws, and the method returns 0. A
     * non-empty response sets that question finished (2) and an empty one unfinished (0). Returns
     * 2 if all entries are answered, 1 if mixed and 0 if none is answered or the array is empty;
     * for example, responses "A" and "" give 1.
     */
    public int markFinished(Item item, String text) {
        if (item == null)
            return 0;

        try {
            JSONArray array = new JSONArray(text);

            boolean anyUnanswered = false;
            boolean anyAnswered = false;

            for (int i = 0; i < array.length(); i++) {

                boolean finish = false;

                JSONObject entry = array.getJSONObject(i);

                int no = entry.getInt("no");
                String response = entry.getString("response");

                if (response != null && response.equals("")) {
                    anyUnanswered = true;
                } else if (response != null && !response.equals("")) {
                    anyAnswered = true;
                    finish = true;
                }

                // Maps entries to questions the same way as markMarked.
                if (item.allowShuffle && randomSeed != 0) {
                    if (item.getQuestions() != null) {
                        for (int k = 0; k < item.getQuestions().size(); k++) {
                            Question q = item.getQuestions().get(k);
                            if (q.getPosition() + 1 == no)
                                q.setFinished(finish ? 2 : 0);
                        }
                    }
                } else if (item.getQuestions() != null
                        && item.getQuestions().size() == array.length()) {
                    Question q = item.getQuestions().get(i);
                    q.setFinished(finish ? 2 : 0);
                }
            }

            if (anyUnanswered && anyAnswered)
                return 1;
            else if (!anyUnanswered && anyAnswered)
                return 2;
            else
                return 0;

        } catch (Exception e) {
            FileLog.logException("mtsform", e);
            return 0;
        }
    }

    /**
     * Finds the first item whose trimmed id equals the trimmed guid across all sections and stores
     * the page's reply on it. Finished comes from markFinished, opened from markOpened, and
     * marked, open duration and open count come from the arguments. Does nothing for a blank or
     * unknown guid, and never moves the cursor.
     */
    public void saveItemResponse(String guid, int marked, long openDuration,
                                 long openTime, String responseText) {

        if (guid == null || guid.trim().equals(""))
            return;

        List<Section> sections = structData.sections;
        for (int i = 0; i < sections.size(); i++) {

            Section section = sections.get(i);
            for (int j = 0; j < section.parts.size(); j++) {
                Part part = section.parts.get(j);

                for (int k = 0; k < part.groups.size(); k++) {
                    if (part.groups.get(k).getClass() == ItemGroup.class) {
                        for (int t = 0; t < part.groups.get(k).items.size(); t++) {
                            if (part.groups.get(k).items.get(t).id.trim()
                                    .equals(guid.trim())) {

                                Item item = part.groups.get(k).items.get(t);
                                int finished = markFinished(item, responseText);
                                int opened = markOpened(item, responseText);
                                item.setFinished(finished);
                                item.setMarked(marked);
                                item.setOpened(opened);
                                item.setOpenDuration(openDuration);
                                item.setOpenTimes(openTime);

                                // markOpened returns 0 only when it fails, so the item still ends
                                // up opened (2) in that case.
                                if (opened == 0) {
                                    item.setOpened(2);
                                }



                                return;

                            }


                        }
                    } else {
                        if (part.groups.get(k).id.trim().equals(guid.trim())) {
                            Item item = (Item) part.groups.get(k);
                            int finished = markFinished(item, responseText);
                            int opened = markOpened(item, responseText);
                            item.setFinished(finished);
                            item.setOpened(opened);
                            item.setMarked(marked);
                            item.setOpenDuration(openDuration);
                            item.setOpenTimes(openTime);

                            if (opened == 0) {
                                item.setOpened(2);
                            }



                            return;
                        }
                    }
                }
            }
        }



    }

    /**
     * One-shot request flags. A script getter sets one, the consume method clears it when the
     * page's save reply arrives, and saveRunnable fires the timeout callback while any flag is
     * still set.
     */
    boolean pendingNext = false;

    public boolean consumePendingNext() {
        if (pendingNext) {
            pendingNext = false;
            return true;
        }

        return false;
    }

    boolean pendingReset = false;
    boolean pendingSubmit = false;
    boolean pendingOpen = false;
    boolean pendingSaveRequest = false;
    boolean pendingClose = false;
    boolean pendingExit = false;
    boolean pendingNavigate = false;
    boolean pendingPreviousSection = false;
    boolean pendingFinish = false;
    boolean pendingPrompts = false;


    /**
     * A prohibited, wait or review page has no item script to ask, so the section's review URL is
     * returned directly. Otherwise the request is flagged, the delayed check is armed and the page
     * is asked to post its response.
     */
    public String getSaveScript() {
        if (instance.isProhibited() || instance.isDirectUrl()
                || instance.isWaiting()) {
            return (instance.getDirectUrl());
        }

        pendingSaveRequest = true;
        scheduleSaveTimeout();
        return "javascript:MTS.util.requestSaveResponse();";
    }

    /**
     * Returns true once per flagged request; further calls return false until the flag is set
     * again.
     */
    public boolean consumeSaveRequest() {
        if (pendingSaveRequest) {
            pendingSaveRequest = false;
            return true;
        }

        return false;
    }

    public boolean consumeReset() {
        if (pendingReset) {
            pendingReset = false;
            return true;

        }
        return false;
    }

    public boolean consumeSubmit() {
        if (pendingSubmit) {
            pendingSubmit = false;
            return true;

        }
        return false;
    }

    public boolean consumeClose() {
        if (pendingClose) {
            pendingClose = false;
            return true;

        }
        return false;
    }

    public boolean consumeExit() {
        if (pendingExit) {
            pendingExit = false;
            return true;

        }
        return false;
    }

    public boolean consumePreviousSection() {
        if (pendingPreviousSection) {
            pendingPreviousSection = false;
            return true;

        }
        return false;
    }

    public boolean consumePrompts() {
        if (pendingPrompts) {
            pendingPrompts = false;
            return true;

        }
        return false;
    }

    public boolean consumeNavigate() {
        if (pendingNavigate) {
            pendingNavigate = false;
            return true;

        }
        return false;
    }

    public boolean consumeFinish() {
        if (pendingFinish) {
            pendingFinish = false;
            return true;

        }
        return false;
    }

    /**
     * Without an item script, the move is made at once and the new page's URL is returned.
     * Otherwise the move waits for the save reply.
     */
    public String getPreviousSectionScript(CustomApplication app) {
        if (instance.isProhibited() || instance.isDirectUrl()
                || instance.isWaiting()) {
            instance.previousSection();
            return (instance.loadItemUrl(app));
        }

        pendingPreviousSection = true;
        scheduleSaveTimeout();
        return "javascript:MTS.util.requestSaveResponse();";
    }

    /**
     * Always goes through the save request, even on prohibited, wait or review pages.
     */
    public String getSaveScriptForPrompts(CustomApplication app) {
        pendingPrompts = true;
        scheduleSaveTimeout();
        return "javascript:MTS.util.requestSaveResponse();";
    }

    /**
     * Wraps each path in double quotes and joins them with commas. For example, a.jpg and b.jpg
     * give javascript:MTS.util.savePictures(["a.jpg","b.jpg"]);, and an empty list passes [].
     * Paths are inserted as given.
     */
    public String getSavePicturesScript(List<String> imgs) {
        String list = "[";
        for (int i = 0; i < imgs.size(); i++) {
            list = list + "\"" + imgs.get(i) + "\"";
            if (imgs.size() - 1 != i)
                list = list + ",";
        }

        list = list + "]";

        return "javascript:MTS.util.savePictures(" + list + ");";
    }

    /**
     * The direct path advances the section and resets part and item to the start before loading.
     * The script path sets pendingFinish instead.
     */
    public String getNextSectionScript(CustomApplication app) {
        if (instance.isProhibited() || instance.isDirectUrl()
                || instance.isWaiting()) {
            instance.nextSection();
            instance.resetPartIndex();
            instance.resetItemIndex();
            return (instance.loadItemUrl(app));
        }

        pendingFinish = true;
        scheduleSaveTimeout();
        return "javascript:MTS.util.requestSaveResponse();";
    }

    /**
     * Always asks the page to save first, whatever page is shown.
     */
    public String getResetScript() {
        pendingReset = true;
        scheduleSaveTimeout();

        return "javascript:MTS.util.requestSaveResponse();";
    }

    /**
     * Makes the same direct move as getNextSectionScript, but the script path sets pendingClose,
     * so a consumer can tell the two requests apart.
     */
    public String getSectionEndScript(CustomApplication app) {
        if (instance.isProhibited() || instance.isDirectUrl()
                || instance.isWaiting()) {
            instance.nextSection();
            instance.resetPartIndex();
            instance.resetItemIndex();
            return (instance.loadItemUrl(app));
        }

        pendingClose = true;
        scheduleSaveTimeout();

        return "javascript:MTS.util.requestSaveResponse();";
    }

    /**
     * The direct path reloads the current page's URL without moving. The script path sets
     * pendingExit.
     */
    public String getExitScript(CustomApplication app) {
        if (instance.isProhibited() || instance.isDirectUrl()
                || instance.isWaiting()) {
            return (instance.loadItemUrl(app));
        }

        pendingExit = true;
        scheduleSaveTimeout();

        return "javascript:MTS.util.requestSaveResponse();";
    }



    /**
     * Called from saveRunnable on the handler's thread when a flagged request is still unanswered
     * after the delay. Exceptions it throws are discarded.
     */
    public interface TimeoutCallback {
        public void onTimeout() throws Exception;
    }

    TimeoutCallback timeoutCallback;

    /**
     * Set by getDirectUrl and cleared by resolveUrl before it builds a normal item URL. Together
     * with prohibitedState and waitState it tells the script getters that the page shown has no
     * item script.
     */
    private boolean directUrlUsed = false;

    public boolean isDirectUrl() {
        return directUrlUsed;
    }

    private boolean prohibitedState = false;

    public boolean isProhibited() {
        return prohibitedState;
    }

    private boolean waitState = false;

    public boolean isWaiting() {
        return waitState;
    }

    /**
     * Points at the current section's review item page and records that this page is being shown.
     */
    public String getDirectUrl() {
        directUrlUsed = true;

        return getBaseUrl() + "items/"
                + getCurrentSection().getReview() + "/index.html";
    }

    /**
     * Resolves with updateOpenTime set, so each load counts as an opening of the item.
     */
    public String loadItemUrl(CustomApplication app) {
        String url = resolveUrl(true, app);

        FileLog.logDebug("mtsform", url);

        return url;
    }

    /**
     * Exam states outside the item flow map to fixed pages from PageUrls. Register goes to the
     * live URL only when the session is live; otherwise, and in any state not listed, the current
     * item's page is built.
     */
    public String resolveUrl(boolean updateOpenTime, CustomApplication app) {

        if (StateManager.getState() == ExamState.Login) {
            return PageUrls.getInstance().getSignInUrl();

        } else if (StateManager.getState() == ExamState.ExInfo) {
            return PageUrls.getInstance().getConfirmUrl();
        } else if (StateManager.getState() == ExamState.Extract) {
            return PageUrls.getInstance().getInitUrl();
        } else if (StateManager.getState() == ExamState.Scoring) {
            return PageUrls.getInstance().getScoringUrl();
        } else if (StateManager.getState() == ExamState.Scorefail) {
            return PageUrls.getInstance().getResultFailedUrl();
        } else if (StateManager.getState() == ExamState.Scored) {
            return PageUrls.getInstance().getResultUrl();
        } else if (StateManager.getState() == ExamState.Failure) {
            return PageUrls.getInstance().getFailUrl();
        } else if (StateManager.getState() == ExamState.Success) {
            return PageUrls.getInstance().getEndUrl();
        } else if (StateManager.getState() == ExamState.Winding
                || StateManager.getState() == ExamState.ExamEnd) {
            return PageUrls.getInstance().getUploadingUrl();
        } else if (StateManager.getState() == ExamState.Register) {
            if (Session.getInstance().getIsLive() == 1) {
                return Session.getInstance().buildLiveURL();
            }
        } else if (StateManager.getState() == ExamState.Debug) {
            return debugUrl;
        }

        try {
            // redirectPending shows the review page once and leaves the state flags as they were.
            if (redirectPending) {
                redirectPending = false;
                return getDirectUrl();
            } else {
                // The flags are cleared before getItemUrl runs, so after a refusal exactly one of
                // them is set by the catch below.
                this.directUrlUsed = false;
                this.prohibitedState = false;
                this.waitState = false;
                return getItemUrl(updateOpenTime);
            }
        } catch (Exception e) {
            if ("@prohibited".equals(e.getMessage())) {
                this.prohibitedState = true;
                return getProhibitedUrl();
            } else if ("@wait".equals(e.getMessage())) {
                this.waitState = true;
                return getWaitPageUrl();
            } else if ("@pause".equals(e.getMessage())) {
                // @pause yields the literal string @null, not a null reference. Other failures,
                // such as an item index past the end, are logged and return null.
                return "@null";
            } else {
                FileLog.logException("mtsform", e);
                return null;
            }
        }
    }

    /**
     * Optional listener. When it is null, items are shown without notification and getWaitPageUrl
     * does not call onWaitPage.
     */
    ItemHandler itemHandler;

    public void setItemHandler(ItemHandler handler) {
        this.itemHandler = handler;
    }

    public void setTimeoutCallback(TimeoutCallback callback) {
        this.timeoutCallback = callback;
    }

    /**
     * Builds the same path layout as getItemUrl but does not increase the item's open count.
     */
    private String getWaitPageUrl() {
        Item item = this.getCurrentItem();


        String path = getBaseUrl() + "items/"
                + item.getId() + "/index.html";

        if (itemHandler != null) {

            try {
                itemHandler.handleItem(item);
            } catch (Exception e) {
                FileLog.logException("mtsform", e);
            }

            // The wait page is the current item's own page. A listener failure in handleItem is
            // logged so that onWaitPage still receives the path.
            itemHandler.onWaitPage(path);
        }
        return path;
    }

    public String getItemFile(String file) {
        String path = FileUtils.getFormDir() + "items/"
                + this.getCurrentItem().getId() + "/" + file;
        return path;
    }

    /**
     * Passes 1 or 0 for first and last, plus the current item id, to the page. Any failure, such
     * as having no current item, is logged and returns an empty string.
     */
    public String getButtonScript() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("isFirst", isFirstItem() ? 1 : 0);
            obj.put("isLast", isLastItem() ? 1 : 0);
            obj.put("guid", getCurrentItem().getId());

            return "javascript:exam.isShowButton(" + obj.toString() + ");";
        } catch (Exception e) {
            FileLog.logException("mtsform", e);
        }

        return "";
    }

    /**
     * First within the current section, not within the whole form.
     */
    public boolean isFirstItem() {
        return itemIndex == 0 && partIndex == 0;
    }

    /**
     * Last item of the last part of the current section.
     */
    public boolean isLastItem() {
        Section section = getCurrentSection();
        return section.getParts().size() - 1 == partIndex
                && section.getParts().get(partIndex).countItems() - 1 == itemIndex;
    }

    public String getNoticeTimeScript() {
        return "javascript:exam.noticeGetTime();";
    }

    public String getPauseUrl() {
        String url = getBaseUrl() + "items/"
                + structData.pausedText + "/index.html";

        if (FileUtils.fileExists(url.replace("file://", "")))
            return url;

        return PageUrls.getInstance().getPausedUrl();
    }

    /**
     * Applies the same fallback as getPauseUrl to the prohibited item id read from the struct.
     */
    public String getProhibitedUrl() {
        String url = getBaseUrl() + "items/"
                + structData.prohibitedText + "/index.html";

        if (FileUtils.fileExists(url.replace("file://", "")))
            return url;

        return PageUrls.getInstance().getProhibitedUrl();
    }

    /**
     * Also resets PageUrls, so the next getInstance starts with fresh page URLs and an unloaded
     * form.
     */
    public static void clearInstance() {
        PageUrls.resetInstance();

        instance = null;
    }

    /**
     * Returns 0 before a form has been loaded; getLeftTime has no such guard and needs formData.
     */
    public long getTotalTime() {
        if (formData != null) {
            return formData.durationValue;
        } else {
            return 0;
        }
    }

    public long getLeftTime() {
        return formData.currentDurationValue;
    }

    /**
     * One-shot flag: resolveUrl returns the review page and then clears it.
     */
    boolean redirectPending = false;

    /**
     * Orders entries by ascending position, so 2, 0, 1 sort to 0, 1, 2. It works on items too,
     * since Item is an ItemGroup.
     */
    class PositionComparator implements Comparator<ItemGroup> {

        @Override
        public int compare(ItemGroup first, ItemGroup second) {
            return first.position > second.position ? 1
                    : (first.position == second.position ? 0 : -1);
        }
    }

    /**
     * Applies the elapsed time lasttime to the first section that allows deduction and for which
     * isPossible() is false, and returns that section, or null when none qualifies. For example, a
     * duration of 1200 and lasttime 300 give current 900 and reduceTime 300, and a 3600 form is
     * left with 3300. A lasttime of 1500 clamps current to 0 and deducts the full 1200.
     */
    public Section deductTime(long lasttime) {

        FileLog.logDebug("mtsform", "扣时：" + lasttime);
        for (int i = 0; i < structData.sections.size(); i++) {
            if (structData.sections.get(i).allowDeductionTime
                    && !structData.sections.get(i).isPossible()) {
                structData.sections.get(i).currentDuration = structData.sections
                        .get(i).duration - lasttime;

                if (structData.sections.get(i).currentDuration <= 0)
                    structData.sections.get(i).currentDuration = 0;

                formData.currentDurationValue = formData.durationValue
                        - (structData.sections.get(i).duration - structData.sections
                        .get(i).currentDuration);

                structData.sections.get(i).setReduceTime(
                        structData.sections.get(i).duration
                                - structData.sections.get(i).currentDuration);

                return structData.sections.get(i);
            }
        }

        return null;
    }

    public void setLeftTime(long left) {
        formData.currentDurationValue = left;
    }

    /**
     * Created with the constructing thread's Looper, and saveRunnable runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * Runs once the delay set by scheduleSaveTimeout has passed. It only checks the flags and
     * never clears them, leaving that to the callback and the consume methods.
     */
    Runnable saveRunnable = new Runnable() {

        @Override
        public void run() {
            if (pendingOpen || pendingSaveRequest || pendingExit
                    || pendingNavigate || pendingReset || pendingSubmit
                    || pendingClose || pendingFinish || pendingNext
                    || pendingPreviousSection || pendingPrompts) {

                try {
                    if (timeoutCallback != null)
                        timeoutCallback.onTimeout();
                } catch (Exception e) {
                }
            }

            // Drops any other queued run of this runnable so that only one check is outstanding.
            handler.removeCallbacks(this);

        }
    };

    /**
     * Compares trimmed ids; it needs a current item and a wait id in the struct.
     */
    public boolean isWaitItem() {
        return this.getCurrentItem().id.trim().equals(
                this.structData.waitText.trim());
    }

    /**
     * Applies the same arithmetic as updateSectionTime to the whole form; for example, 3600 and
     * 1200 leave 2400.
     */
    public void recordReadTime(long item, long section) {
        FileLog.logDebug("mtsform", "read time " + item + "," + section);
        formData.setDurationValue(section);
        formData.setCurrentDurationValue(section - item);
    }

    // Moves to the item in the current section whose review code, or one of whose questions' review code, matches;
    // returns whether the position changed.
    public boolean selectByCode(String code) {
        if (code == null || code.trim().equals(""))
            return false;

        // The old indexes are kept so that a match on the current page returns false. Only the
        // current section is searched, and itemIndex is counted as in getCurrentItem.
        int oldPart = partIndex;
        int oldItem = itemIndex;
        Section section = getCurrentSection();
        for (int j = 0; j < section.parts.size(); j++) {
            Part part = section.parts.get(j);
            int itemIndex = 0;
            for (int k = 0; k < part.groups.size(); k++) {
                if (part.groups.get(k).getClass() == ItemGroup.class) {
                    for (int t = 0; t < part.groups.get(k).items.size(); t++) {
                        Item item = part.groups.get(k).items.get(t);
                        if (item.getTitle().trim().equals(code.trim())) {
                            this.partIndex = j;
                            this.itemIndex = itemIndex;
                            return oldPart != this.partIndex || oldItem != this.itemIndex;
                        }

                        if (item.getQuestions() != null) {
                            for (Question question : item.questions) {
                                if (question.getReviewCode().trim().equals(code.trim())) {
                                    this.partIndex = j;
                                    this.itemIndex = itemIndex;
                                    return oldPart != this.partIndex || oldItem != this.itemIndex;
                                }
                            }
                        }

                        itemIndex++;
                    }
                } else {
                    Item item = (Item) part.groups.get(k);
                    if (item.getTitle().trim().equals(code.trim())) {
                        this.partIndex = j;
                        this.itemIndex = itemIndex;
                        return oldPart != this.partIndex || oldItem != this.itemIndex;
                    }

                    if (item.getQuestions() != null) {
                        for (Question question : item.questions) {
                            if (question.getReviewCode().trim().equals(code.trim())) {
                                this.partIndex = j;
                                this.itemIndex = itemIndex;
                                return oldPart != this.partIndex || oldItem != this.itemIndex;
                            }
                        }
                    }

                    itemIndex++;
                }
            }
        }

        return false;
    }

    public String getStartTestScript() {
        FileLog.logDebug("mtsform", "getStartTestScript");
        return "javascript:MTS.util.requestStartTest();";
    }

    public boolean isFirstPage() {
        return isFirstItem();
    }

    public boolean isLastPage() {
        return isLastItem();
    }

    /**
     * Delay before saveRunnable fires; the value is multiplied by 1000 for postDelayed, so 3 gives
     * 3000 ms.
     */
    int saveDelaySeconds = 3;

    /**
     * The pending runnable is removed first, so a new request restarts the full delay instead of
     * queueing a second check.
     */
    void scheduleSaveTimeout() {
        try {
            handler.removeCallbacks(saveRunnable);
            FileLog.logDebug("mtsform", "当前的线程移除掉");
        } catch (Exception e) {
            FileLog.logException("mtsform", e);
        }
        handler.postDelayed(saveRunnable, saveDelaySeconds * 1000);
    }

    /**
     * Loads struct.xml from the form directory on its own thread. Listeners are called on that
     * thread, not on the thread that called startLoad.
     */
    class LoadThread extends Thread {

        LoadListener listener;
        Stack stack;

        public LoadThread(LoadListener listener, Object[] params) {
            this.listener = listener;
            if (params != null) {
                stack = new Stack();

                for (Object param : params) {
                    stack.add(param);
                }
            }
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            try {
                // loadFromStream replaces formData and structData from this worker thread.
                FileInputStream fis = new FileInputStream(FileUtils.getFormDir() + "/struct.xml");
                loadFromStream(fis);
            } catch (Exception e) {
                if (listener != null)
                    listener.onError(e);
            }
            long end = System.currentTimeMillis();

            // The listener gets onComplete after onError as well, always with true. The stack
            // holds the extra arguments in call order, so pop returns the last one first, and it
            // is null only when params is null.
            Log.e("mtsform", "解析试卷结构用时：" + (end - start) + "毫秒");


            if (listener != null)
                listener.onComplete(true, stack);
        }
    }

    /**
     * Returns at once; the form is ready only when onComplete arrives.
     */
    public void startLoad(LoadListener listener, Object... params) {
        LoadThread loadThread = new LoadThread(listener, params);
        loadThread.start();
    }

    private long pageStartTime = 0;
    private boolean timerActive = true;

    /**
     * Restarts the timer for a new page and re-enables timeout checks.
     */
    public void startPageTimer(String url) {
        this.pageStartTime = System.currentTimeMillis();
        this.timerActive = true;
        this.pageUrl = url;
    }

    public void stopPageTimer() {
        this.timerActive = false;
    }

    /**
     * limit is in milliseconds. After stopPageTimer this returns false until the next
     * startPageTimer. Before any start, pageStartTime is 0, so an ordinary limit reports a
     * timeout.
     */
    public boolean isPageTimeout(long limit) {
        if (timerActive)
            return System.currentTimeMillis() - pageStartTime > limit;

        return timerActive;
    }

    /**
     * Reads slot 1 of the times returned for this session and passes it to the page in seconds:
     * 90500 gives 90, 0 gives -1 and a negative value gives 0. If the call fails, -1 is sent.
     */
    public String getLeftTimeScript() {
        String script = "javascript:MTS.util.requestLeftTime({\"1\":-1});";
        try {
            long[] withheld = TimeCallClient.getInstance().getTimes(
                    Session.getInstance().getUuid(), 1);
            script = "javascript:MTS.util.requestLeftTime({\"1\":"
                    + (withheld[1] > 0 ? withheld[1] / 1000
                    : (withheld[1] == 0 ? -1 : 0)) + "});";

        } catch (Exception e) {
        }

        return script;
    }

    public String getNotStartScript() {
        return "javascript:MTS.util.requestNotStartTest();";
    }

    /**
     * Points to a page bundled in the app's assets, independent of the form directory.
     */
    public String getNetworkErrorUrl() {
        return "file:///android_asset/error/network.html";
    }
}
