/**
 * Builds Chinese display text for equipment, skills and potions, and holds fixed tables of skill
 * and hero data. Each of the three static methods reads an id from the object it is given. It then
 * runs a chain of independent if tests, and a matching test appends one fixed sentence to a
 * StringBuffer, sometimes with a percentage field from the object inserted, and turns it back into
 * a String. The methods share no state and can be called in any order. None of them reads the
 * static name or stat tables.
 */
public final class ItemCatalog {
    /**
     * Twenty skill names. Keep this array the same length as skillStats (20 rows), because the
     * two are laid out in parallel.
     */
    static final String skillNames[] = { "\u6444\u9b42\u9b54\u722A", "\u9B54\u795E\u4E4B\u5149", "\u8840\u72FC\u4E4B\u6012", "\u795E\u9B54\u8F6C\u4E16", "\u795E\u9B3C\u4E71\u821E", "\u4E8C\u8FDE\u5203",
            "\u51A5\u65E5\u795E\u5200", "\u6CBB\u6108\u4E4B\u672F", "\u795E\u6069\u4E4B\u5FC3", "\u81F4\u6B7B\u4E4B\u5203", "\u65CB\u98CE\u67AA", "\u521A\u70C8\u7834", "\u653B\u51FB\u4E0A\u5347", "\u8F70\u5929\u6653", "\u8F89\u6708\u534E\u65A9",
            "\u8FCE\u98CE\u9556", "\u987A\u98CE\u9556", "\u593A\u547D\u6253\u51FB", "\u91D1\u94B1\u9556", "\u601C\u60AF\u4E4B\u5FC3" };
    /**
     * One row of 24 ints per skill, in the same order as skillNames. In every row column 11 is 0
     * and column 12 is 7. Column 0 only takes the values 0 to 3.
     */
    static final int[][] skillStats = { { 0, 0, 0, 1, 130, 0, 45, 15, 0, 15, 0, 0, 7, 3, 0, 9, 0, 2, 0, 4, 0, 0, 0, 0 },
            { 0, 0, 0, 3, 85, 0, 90, 20, 0, 30, 5, 0, 7, 2, 1, 2, 0, 9, 0, 0, 0, 0, 0, 0 }, { 3, 0, 0, 1, 30, 2, 190, 10, 2, 10, 10, 0, 7, 0, 1, 8, 1, 8, 0, 0, 0, 0, 0, 0 },
            { 2, 0, 0, 1, 100, 2, 175, 10, 2, 10, 15, 0, 7, 0, 1, 8, 1, 8, 0, 0, 0, 0, 0, 0 }, { 0, 0, 4, 1, 375, 50, 890, 30, 50, 10, 20, 0, 7, 5, 0, 9, 0, 4, 0, 9, 0, 9, 0, 4 },
            { 0, 0, 0, 1, 175, 0, 43, 15, 0, 15, 0, 0, 7, 2, 0, 9, 0, 9, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 3, 180, 0, 95, 20, 0, 15, 5, 0, 7, 1, 0, 9, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 1, 0, 0, 1, 20, 0, 190, 3, 0, 15, 10, 0, 7, 0, 1, 10, 0, 0, 0, 0, 0, 0, 0, 0 }, { 1, 0, 0, 3, 25, 0, 470, 5, 0, 15, 15, 0, 7, 0, 1, 10, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 2, 1, 150, 0, 585, 15, 0, 15, 20, 0, 7, 5, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9 }, { 0, 0, 0, 1, 150, 0, 55, 25, 0, 15, 0, 0, 7, 3, 0, 9, 0, 9, 0, 9, 0, 0, 0, 0 },
            { 0, 0, 0, 3, 225, 0, 110, 25, 0, 15, 10, 0, 7, 1, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0 }, { 2, 0, 0, 1, 20, 0, 130, 20, 2, 10, 15, 0, 7, 0, 1, 8, 1, 8, 0, 0, 0, 0, 0, 0 },
            { 3, 0, 0, 1, 10, 0, 90, 10, 2, 10, 20, 0, 7, 0, 1, 8, 1, 8, 0, 0, 0, 0, 0, 0 }, { 0, 0, 4, 1, 175, 20, 475, 15, 20, 10, 20, 0, 7, 5, 0, 9, 0, 9, 0, 9, 0, 9, 0, 6 },
            { 0, 0, 0, 1, 125, 0, 48, 20, 0, 15, 0, 0, 7, 3, 0, 9, 0, 9, 0, 9, 0, 0, 0, 0 }, { 0, 0, 0, 3, 170, 0, 90, 20, 0, 15, 10, 0, 7, 1, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 1, 475, 30, 512, 25, 30, 15, 15, 0, 7, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 1, 800, 0, 690, 25, 0, 15, 20, 0, 7, 1, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 1, 0, 0, 3, 20, 0, 410, 5, 0, 10, 25, 0, 7, 0, 1, 10, 0, 0, 0, 0, 0, 0, 0, 0 } };
    /**
     * Four names, matching the four rows of heroStats by position; column 8 of heroStats runs 0,
     * 1, 2, 3 in row order, which lines up with the index of each name here.
     */
    static final String heroNames[] = { "\u67F3\u4E91", "\u738B\u96E8\u8377", "\u4E0A\u5B98\u537F", "\u6708\u601C" };
    /**
     * Four rows of 25 ints, one column more than each skillStats row, so code that walks a row
     * should use that row's own length rather than a count shared between the two tables. In every
     * row columns 9 to 12 hold 40 and columns 17 to 24 hold 0. Rows must stay in the same order as
     * heroNames.
     */
    static final int[][] heroStats = { { 0, 0, 15, 10, 210, 110, 20, 10, 0, 40, 40, 40, 40, 6, 5, 55, 32, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 13, 9, 220, 130, 15, 10, 1, 40, 40, 40, 40, 4, 4, 50, 40, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 15, 10, 240, 80, 15, 10, 2, 40, 40, 40, 40, 6, 5, 65, 23, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 14, 8, 200, 120, 15, 10, 3, 40, 40, 40, 40, 5, 4, 55, 35, 0, 0, 0, 0, 0, 0, 0, 0 } };

    static {
        // Material names and indices; built here but not used afterwards.
        String materialNames[] = { "\u94C1\u7802", "\u94DC\u5757", "\u94F6\u4E1D", "\u7D2B\u91D1\u77FF", "\u67F3\u6728", "\u7EA2\u6728", "\u6960\u6728", "\u4E07\u5E74\u6728", "\u68C9\u7EBF", "\u4E1D\u7EF8", "\u8695\u4E1D",
                "\u4E03\u5F69\u7B26\u6587\u7EBF", "\u661F\u661F\u4E00\u89D2", "\u820D\u5229\u5B50", "\u9F99\u9CDE", "\u6731\u7130\u5996\u77B3", "\u98CE\u51CC\u77F3", "\u51E4\u7FBD", "\u8840\u9AD3\u73E0",
                "\u9ED1\u5FC3\u9AB7\u9AC5", "\u58A8\u4E4B\u77F3" };
        // Holds 36 entries against 21 material names, so it does not pair one-to-one with
        // materialNames. Values rise from 0 to 35 with gaps at 8, 9, 13, 21 and 23, and 28 to 32
        // each appear twice.
        int[] materialIndeies = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 14, 15, 16, 17, 18, 19, 20, 22, 24, 25, 26, 27, 28, 29, 30, 31, 32, 28, 29, 30, 31, 32, 33, 34, 35 };
    }

    /**
     * Returns e.name followed directly by one descriptive sentence chosen by e.id, with no space
     * or separator between them. Ids outside 0 to 71 return e.name unchanged. For example, an
     * Equipment with id 0 yields its name immediately followed by the id-0 sentence. A null e
     * throws NullPointerException at the first field read. A null name with an id in 0 to 71
     * throws from the StringBuffer(String) constructor, while a null name with any other id is
     * returned as null.
     */
    public static String describeEquipment(Equipment e) {
        StringBuffer sb;
        // The tests below are separate ifs, not else-if, so every one runs on every call. Because
        // each compares against a distinct constant, at most one appends. A new entry needs a
        // constant not already used; reusing one would append both sentences, in source order.
        int type = e.id;
        String s = e.name;
        // Ids 0 to 8 carry sentences about clothing and body armour. Each nine-id block after them
        // covers one kind of item. The last id of every block (8, 17, 26, 35, 44, 53, 62 and 71)
        // gets a short sentence that starts with the same two characters.
        if (type == 0) {
            sb = new StringBuffer(s);
            sb.append("最平民的装备，基本不保暖。");
            s = sb.toString();
        }
        if (type == 1) {
            sb = new StringBuffer(s);
            sb.append("用布做的普通衣服。");
            s = sb.toString();
        }
        if (type == 2) {
            sb = new StringBuffer(s);
            sb.append("主要用来冬天保暖。");
            s = sb.toString();
        }
        if (type == 3) {
            sb = new StringBuffer(s);
            sb.append("用动物的皮革做的软甲。");
            s = sb.toString();
        }
        if (type == 4) {
            sb = new StringBuffer(s);
            sb.append("高档羊皮的长衫。");
            s = sb.toString();
        }
        if (type == 5) {
            sb = new StringBuffer(s);
            sb.append("古代将军用的战甲。");
            s = sb.toString();
        }
        if (type == 6) {
            sb = new StringBuffer(s);
            sb.append("散发着光辉的神铠，正义的象征。");
            s = sb.toString();
        }
        if (type == 7) {
            sb = new StringBuffer(s);
            sb.append("世间极其罕见的神铠。");
            s = sb.toString();
        }

        if (type == 8) {
            sb = new StringBuffer(s);
            sb.append("魔君宝胄。");
            s = sb.toString();
        }
        // Ids 9 to 17 describe footwear.
        if (type == 9) {
            sb = new StringBuffer(s);
            sb.append("用草编成的鞋子。");
            s = sb.toString();
        }
        if (type == 10) {
            sb = new StringBuffer(s);
            sb.append("用普通布料做的鞋子。");
            s = sb.toString();
        }
        if (type == 11) {
            sb = new StringBuffer(s);
            sb.append("虎皮为主要材料的鞋子。");
            s = sb.toString();
        }
        if (type == 12) {
            sb = new StringBuffer(s);
            sb.append("穿上去总有点想飞起来的感觉。");
            s = sb.toString();
        }
        if (type == 13) {
            sb = new StringBuffer(s);
            sb.append("鞋的周围有着彩虹般条纹。");
            s = sb.toString();
        }
        if (type == 14) {
            sb = new StringBuffer(s);
            sb.append("星光闪烁的鞋子。");
            s = sb.toString();
        }
        if (type == 15) {
            sb = new StringBuffer(s);
            sb.append("听起来就知道这鞋子很好。");
            s = sb.toString();
        }

        if (type == 16) {
            sb = new StringBuffer(s);
            sb.append("古代流传下来的神靴。");
            s = sb.toString();
        }
        if (type == 17) {
            sb = new StringBuffer(s);
            sb.append("魔君神靴。");
            s = sb.toString();
        }
        // Ids 18 to 26 describe pendants and necklaces.
        if (type == 18) {
            sb = new StringBuffer(s);
            sb.append("水晶做的挂坠。");
            s = sb.toString();
        }
        if (type == 19) {
            sb = new StringBuffer(s);
            sb.append("白银做的挂坠。");
            s = sb.toString();
        }
        if (type == 20) {
            sb = new StringBuffer(s);
            sb.append("镀金的挂坠。");
            s = sb.toString();
        }
        if (type == 21) {
            sb = new StringBuffer(s);
            sb.append("用玉镶在上面的项链。");
            s = sb.toString();
        }
        if (type == 22) {
            sb = new StringBuffer(s);
            sb.append("翡翠练成的项链。");
            s = sb.toString();
        }
        if (type == 23) {
            sb = new StringBuffer(s);
            sb.append("戴起来能辟邪。");
            s = sb.toString();
        }
        if (type == 24) {
            sb = new StringBuffer(s);
            sb.append("满是宝物的挂坠。");
            s = sb.toString();
        }
        if (type == 25) {
            sb = new StringBuffer(s);
            sb.append("带着它就能感到无比幸福。");
            s = sb.toString();
        }
        if (type == 26) {
            sb = new StringBuffer(s);
            sb.append("魔君宝坠。");
            s = sb.toString();
        }
        // Ids 27 to 35 mostly describe rings.
        if (type == 27) {
            sb = new StringBuffer(s);
            sb.append("顾名思义，铜做的戒指。");
            s = sb.toString();
        }
        if (type == 28) {
            sb = new StringBuffer(s);
            sb.append("白银做的挂坠，主要用于装饰。");
            s = sb.toString();
        }
        if (type == 29) {
            sb = new StringBuffer(s);
            sb.append("价格不菲的戒指。");
            s = sb.toString();
        }
        if (type == 30) {
            sb = new StringBuffer(s);
            sb.append("铂金做的，一枚永流传。");
            s = sb.toString();
        }
        if (type == 31) {
            sb = new StringBuffer(s);
            sb.append("上等的紫玉镶在戒指上。");
            s = sb.toString();
        }
        if (type == 32) {
            sb = new StringBuffer(s);
            sb.append("带上它就有种说不出的力量。");
            s = sb.toString();
        }
        if (type == 33) {
            sb = new StringBuffer(s);
            sb.append("传说上古神兽麒麟的角制成。");
            s = sb.toString();
        }
        if (type == 34) {
            sb = new StringBuffer(s);
            sb.append("戴上它难道能撼动天地？");
            s = sb.toString();
        }
        if (type == 35) {
            sb = new StringBuffer(s);
            sb.append("魔君宝戒。");
            s = sb.toString();
        }
        // Ids 36 to 71 describe weapons in four blocks: claws up to 44, short blades from 45 to
        // 53, spears from 54 to 62 and thrown weapons from 63 to 71.
        if (type == 36) {
            sb = new StringBuffer(s);
            sb.append("最廉价的武器。");
            s = sb.toString();
        }
        if (type == 37) {
            sb = new StringBuffer(s);
            sb.append("带着他很结实。");
            s = sb.toString();
        }
        if (type == 38) {
            sb = new StringBuffer(s);
            sb.append("白银做的爪子。");
            s = sb.toString();
        }
        if (type == 39) {
            sb = new StringBuffer(s);
            sb.append("杀人狂魔通常佩戴此武器。");
            s = sb.toString();
        }
        if (type == 40) {
            sb = new StringBuffer(s);
            sb.append("听起来就很气势。");
            s = sb.toString();
        }
        if (type == 41) {
            sb = new StringBuffer(s);
            sb.append("能轻易杀人的爪子。");
            s = sb.toString();
        }
        if (type == 42) {
            sb = new StringBuffer(s);
            sb.append("狼一般锋利的爪子。");
            s = sb.toString();
        }
        if (type == 43) {
            sb = new StringBuffer(s);
            sb.append("天界专门为天魔星准备的武器。");
            s = sb.toString();
        }
        if (type == 44) {
            sb = new StringBuffer(s);
            sb.append("魔君之爪。");
            s = sb.toString();
        }
        if (type == 45) {
            sb = new StringBuffer(s);
            sb.append("最简单不过的小刀。");
            s = sb.toString();
        }
        if (type == 46) {
            sb = new StringBuffer(s);
            sb.append("江湖人士常用来护身的匕首。");
            s = sb.toString();
        }
        if (type == 47) {
            sb = new StringBuffer(s);
            sb.append("比较精致的短刀。");
            s = sb.toString();
        }
        if (type == 48) {
            sb = new StringBuffer(s);
            sb.append("带有些西域风格的武器，更像是饰品。");
            s = sb.toString();
        }
        if (type == 49) {
            sb = new StringBuffer(s);
            sb.append("价格不菲的短刃，镶有黑色宝玉。");
            s = sb.toString();
        }
        if (type == 50) {
            sb = new StringBuffer(s);
            sb.append("传说杀死人后能把灵魂封在刀内。");
            s = sb.toString();
        }
        if (type == 51) {
            sb = new StringBuffer(s);
            sb.append("锋利牙齿做成的短刀，从不沾血。");
            s = sb.toString();
        }
        if (type == 52) {
            sb = new StringBuffer(s);
            sb.append("古代失传的绝世宝刃。");
            s = sb.toString();
        }
        if (type == 53) {
            sb = new StringBuffer(s);
            sb.append("魔君宝刃。");
            s = sb.toString();
        }
        if (type == 54) {
            sb = new StringBuffer(s);
            sb.append("最普通的武器。");
            s = sb.toString();
        }
        if (type == 55) {
            sb = new StringBuffer(s);
            sb.append("比木枪能好多少呢？");
            s = sb.toString();
        }
        if (type == 56) {
            sb = new StringBuffer(s);
            sb.append("看到他就想起了亮银枪，可惜不是。");
            s = sb.toString();
        }
        if (type == 57) {
            sb = new StringBuffer(s);
            sb.append("江湖上好的兵器。");
            s = sb.toString();
        }
        if (type == 58) {
            sb = new StringBuffer(s);
            sb.append("古代将军用的武器。");
            s = sb.toString();
        }
        if (type == 59) {
            sb = new StringBuffer(s);
            sb.append("不仅仅可以扎人。");
            s = sb.toString();
        }
        if (type == 60) {
            sb = new StringBuffer(s);
            sb.append("相传辽邦的绝世好枪。");
            s = sb.toString();
        }
        if (type == 61) {
            sb = new StringBuffer(s);
            sb.append("没几个人用过它，真假不知。");
            s = sb.toString();
        }
        if (type == 62) {
            sb = new StringBuffer(s);
            sb.append("魔君战戟。");
            s = sb.toString();
        }
        if (type == 63) {
            sb = new StringBuffer(s);
            sb.append("谁会用铜钱当武器扔呢？");
            s = sb.toString();
        }
        if (type == 64) {
            sb = new StringBuffer(s);
            sb.append("用久了就绣了。");
            s = sb.toString();
        }
        if (type == 65) {
            sb = new StringBuffer(s);
            sb.append("闪光的钢镖。");
            s = sb.toString();
        }
        if (type == 66) {
            sb = new StringBuffer(s);
            sb.append("江湖中传说的镖。");
            s = sb.toString();
        }
        if (type == 67) {
            sb = new StringBuffer(s);
            sb.append("一只能打到云彩里。");
            s = sb.toString();
        }
        if (type == 68) {
            sb = new StringBuffer(s);
            sb.append("皇家贵族用的神镖。");
            s = sb.toString();
        }
        if (type == 69) {
            sb = new StringBuffer(s);
            sb.append("样子很流线的飞镖。");
            s = sb.toString();
        }
        if (type == 70) {
            sb = new StringBuffer(s);
            sb.append("弹无虚发的神镖。");
            s = sb.toString();
        }
        if (type == 71) {
            sb = new StringBuffer(s);
            sb.append("魔君双剑。");
            s = sb.toString();
        }

        // When no id matched, s is still the very reference held in e.name.
        return s;
    }

    /**
     * Builds a skill description. It always starts with the skill level followed by the learning
     * suffix, even when the id has no text. Ids 0 to 19 then add a sentence with power
     * inserted as a percentage. For example, level 5, id 3 and power 20 gives
     * "5级可学习。增加我方一人20%的攻击，持续两回合。". A null s throws NullPointerException.
     */
    static String describeSkill(Skill s) {
        // Each branch replaces sb with a new buffer seeded from the current text, so appends never
        // reach a stale buffer. Only the final text value is returned.
        StringBuffer sb;
        String text = "";
        // Only id picks the sentence and only power fills the number. Level is read once, for the
        // prefix.
        int id = s.id;
        int power = s.power;
        // The level prefix is built before any id test, so every branch appends after it. Level
        // goes in through StringBuffer.append in its string form.
        sb = new StringBuffer(text);
        sb.append(s.level);
        sb.append("级可学习。");
        text = sb.toString();
        // Power is printed exactly as given, with a percent sign after it. There is no scaling,
        // rounding or range check, so 0 or a negative value appears as that number. For example,
        // id 0 with power 150 gives the prefix followed by a three-hit damage sentence containing
        // 150%.
        if (id == 0) {
            sb = new StringBuffer(text);
            sb.append("对一个敌人造成").append(power).append("%的三段伤害。");
            text = sb.toString();
        }
        if (id == 1) {
            sb = new StringBuffer(text);
            sb.append("对全体敌人造成").append(power).append("%的二段伤害。");
            text = sb.toString();
        }
        if (id == 2) {
            sb = new StringBuffer(text);
            sb.append("增加我方单人").append(power).append("%的暴击率，持续两个回合。");
            text = sb.toString();
        }
        if (id == 3) {
            sb = new StringBuffer(text);
            sb.append("增加我方一人").append(power).append("%的攻击，持续两回合。");
            text = sb.toString();
        }
        // Ids 4, 9, 14 and 19 are the only ones whose sentences name a character and call the
        // skill that character's final skill, one in each block of five ids.
        if (id == 4) {
            sb = new StringBuffer(text);
            sb.append("柳云的最终技能，可对敌方单人造成").append(power).append("%的五段伤害。");
            text = sb.toString();
        }
        if (id == 5) {
            sb = new StringBuffer(text);
            sb.append("对敌方造成").append(power).append("%的两段伤害。");
            text = sb.toString();
        }
        if (id == 6) {
            sb = new StringBuffer(text);
            sb.append("对敌方全体造成").append(power).append("%的一段伤害。");
            text = sb.toString();
        }
        if (id == 7) {
            sb = new StringBuffer(text);
            sb.append("治愈我方单人，恢复").append(power).append("%的生命。");
            text = sb.toString();
        }
        if (id == 8) {
            sb = new StringBuffer(text);
            sb.append("治愈我方全体，并恢复").append(power).append("%的生命。");
            text = sb.toString();
        }
        if (id == 9) {
            sb = new StringBuffer(text);
            sb.append("王雨荷的最终技能，可对敌方单人造成").append(power).append("%的五段伤害并有一定几率使敌人中毒。");
            text = sb.toString();
        }
        if (id == 10) {
            sb = new StringBuffer(text);
            sb.append("对单一敌人造成").append(power).append("%的二段伤害。");
            text = sb.toString();
        }
        // Id 11 produces the same sentence as id 6 for the same power, so the two ids are told
        // apart only by the caller.
        if (id == 11) {
            sb = new StringBuffer(text);
            sb.append("对敌方全体造成").append(power).append("%的一段伤害。");
            text = sb.toString();
        }
        if (id == 12) {
            sb = new StringBuffer(text);
            sb.append("增加我方单人").append(power).append("%的攻击伤害，持续两个回合。");
            text = sb.toString();
        }
        if (id == 13) {
            sb = new StringBuffer(text);
            sb.append("增加我方单人").append(power).append("%的暴击几率，持续两个回合。");
            text = sb.toString();
        }
        if (id == 14) {
            sb = new StringBuffer(text);
            sb.append("上官卿的最终技能，可对敌方单人造成").append(power).append("%的五段伤害，并忽略防御。");
            text = sb.toString();
        }
        // Ids 15, 16 and 18 describe power as a percent of base attack. The other damage ids give
        // a bare percent.
        if (id == 15) {
            sb = new StringBuffer(text);
            sb.append("对敌方单人造成基础攻击").append(power).append("%的三段伤害");
            text = sb.toString();
        }
        if (id == 16) {
            sb = new StringBuffer(text);
            sb.append("对全体敌人造成基础攻击").append(power).append("%的一段伤害。");
            text = sb.toString();
        }
        if (id == 17) {
            sb = new StringBuffer(text);
            sb.append("对单一敌人造成").append(power).append("%的一段伤害。");
            text = sb.toString();
        }
        if (id == 18) {
            sb = new StringBuffer(text);
            sb.append("对敌方单人造成基础攻击").append(power).append("%的一段伤害。");
            text = sb.toString();
        }
        if (id == 19) {
            sb = new StringBuffer(text);
            sb.append("月怜的最终技能，可恢复我方所有成员").append(power).append("%的基础生命。");
            text = sb.toString();
        }
        return text;
    }

    /**
     * Returns one sentence chosen by p.id, with no item name in front of it. Ids without a branch
     * (20 to 49, 51 and above, and negatives) return an empty string. A null p throws
     * NullPointerException before any test. Tests are independent ifs against distinct constants,
     * so at most one sentence is produced.
     */
    static String describePotion(Potion p) {
        StringBuffer sb;
        int id = p.id;
        // Both percentages are read on every call, even though only ids 0 to 9 print either of
        // them.
        int hpPercent = p.recoverHealthPercent;
        int mpPercent = p.recoverManaPercent;
        String s = "";
        // Ids 0 to 4 insert recoverHealthPercent. For example, id 1 with recoverHealthPercent 30
        // gives that sentence with 30% in the middle. Ids 2 and 8 state that the effect reaches
        // the whole party; the other percent ids do not name a target.
        if (id == 0) {
            sb = new StringBuffer(s);
            sb.append("民间最普通的疗伤药物，可恢复").append(hpPercent).append("%的生命。");
            s = sb.toString();
        }
        if (id == 1) {
            sb = new StringBuffer(s);
            sb.append("药店均可以买到的治疗药品，可恢复").append(hpPercent).append("%的生命。");
            s = sb.toString();
        }
        if (id == 2) {
            sb = new StringBuffer(s);
            sb.append("战场上常见的医疗用品，可恢复全体").append(hpPercent).append("%的生命。");
            s = sb.toString();
        }
        if (id == 3) {
            sb = new StringBuffer(s);
            sb.append("罕见的疗伤药品，可恢复").append(hpPercent).append("%的生命。");
            s = sb.toString();
        }
        if (id == 4) {
            sb = new StringBuffer(s);
            sb.append("古代疗伤圣药可恢复").append(hpPercent).append("%的生命。");
            s = sb.toString();
        }
        // Types 5 to 9 insert recoverManaPercent into a sentence about restoring mana. The
        // health percent is read but not shown for these types.
        if (id == 5) {
            sb = new StringBuffer(s);
            sb.append("清澈的泉水，可恢复").append(mpPercent).append("%的法力。");
            s = sb.toString();
        }
        if (id == 6) {
            sb = new StringBuffer(s);
            sb.append("养气增神，可恢复").append(mpPercent).append("%的法力。");
            s = sb.toString();
        }
        if (id == 7) {
            sb = new StringBuffer(s);
            sb.append("民间好酒，可恢复").append(mpPercent).append("%的法力。");
            s = sb.toString();
        }
        if (id == 8) {
            sb = new StringBuffer(s);
            sb.append("难得的好药，一问便可提神醒脑，可恢复全体").append(mpPercent).append("%的法力。");
            s = sb.toString();
        }
        if (id == 9) {
            sb = new StringBuffer(s);
            sb.append("传说中的神水，可以恢复").append(mpPercent).append("%的法力。");
            s = sb.toString();
        }
        // Ids 10 to 12 describe revival in fixed text. Any amounts they restore are not taken from
        // the potion's fields.
        if (id == 10) {
            sb = new StringBuffer(s);
            sb.append("普通道士使用的符咒，可复活并回复一定的生命和法力。");
            s = sb.toString();
        }
        if (id == 11) {
            sb = new StringBuffer(s);
            sb.append("相传下的罕见丹药，可复活并回复大量生命和法力。");
            s = sb.toString();
        }
        if (id == 12) {
            sb = new StringBuffer(s);
            sb.append("世间极其罕见的神药，可以复活所有队友并回复所有生命和法力。");
            s = sb.toString();
        }
        // Ids 13 to 19 carry fixed text with no amount. Ids 16 to 19 share one template that
        // differs only in two names.
        if (id == 13) {
            sb = new StringBuffer(s);
            sb.append("客栈老板给的好酒，带在身上，渴了可以喝水两口。");
            s = sb.toString();
        }
        if (id == 14) {
            sb = new StringBuffer(s);
            sb.append("洞穴中得到任务道具，可以帮你进入洞口找到出路。");
            s = sb.toString();
        }
        if (id == 15) {
            sb = new StringBuffer(s);
            sb.append("神秘山洞中所得剑鞘，似乎有关将星之事，十分关键。");
            s = sb.toString();
        }
        if (id == 16) {
            sb = new StringBuffer(s);
            sb.append("梦天涯专属星神，收集的星石越多触发天罡星附神的几率越大。");
            s = sb.toString();
        }
        if (id == 17) {
            sb = new StringBuffer(s);
            sb.append("嫣茹专属星神，收集的星石越多触发天佑星附神的几率越大。");
            s = sb.toString();
        }
        if (id == 18) {
            sb = new StringBuffer(s);
            sb.append("凌风专属星神，收集的星石越多触发天威星附神的几率越大。");
            s = sb.toString();
        }
        if (id == 19) {
            sb = new StringBuffer(s);
            sb.append("赵媛媛专属星神，收集的星石越多触发天彗星附神的几率越大。");
            s = sb.toString();
        }
        // Id 50 stands apart from the 0 to 19 run. Every id between 20 and 49 falls through to the
        // empty result.
        if (id == 50) {
            sb = new StringBuffer(s);
            sb.append("女孩子喜欢的饰物！");
            s = sb.toString();
        }
        // s starts empty and only a matching branch replaces it, so an unmatched id returns the
        // initial empty string.
        return s;

    }

}
