/**
 * Fixed texts: the service NPCs' greetings, the tips of the loading screen and the epilogues of
 * the ending.
 */
public final class GM {
    /** 0..2 the shop keepers (NPC kinds 49, 50, 51); 3 the inn keeper's offer, 4 his words to a guest who stays. */
    static final String[] dialogTexts = {
        "客官，看看兵器吧，@好@钢@用@在@刀@刃@上。",
        "客官，这里有上好的衣甲鞋履和饰物。",
        "客官，药铺的丹药能救命，买几瓶吧。",
        "客官，住店吗？歇上一晚，包您精神百倍。",
        "客官好生歇着，明早又是生龙活虎。"};
    static final String[] loadingTips = {
        "方向键行走，确定键与人交谈或打开宝箱。",
        "左软键打开菜单，右软键打开系统菜单，可以存档和读档。",
        "在客栈住店可以恢复全队的生命和法力。"};
    static final String[] endingTexts = {
        "风波平息，柳云与同伴们踏上了新的旅途。",
        "江湖路远，后会有期。",
        "全剧终，感谢您的游玩。"};
}
