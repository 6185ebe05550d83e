/**
 * Fixed texts: the service NPCs' greetings, the tips of the loading screen and the epilogues of
 * the ending.
 */
public final class GM {
    /** 0..2 the shop keepers (NPC kinds 49, 50, 51); 3 and 4 the inn keeper's yes and no. */
    static final String[] dialogTexts = {
        "客官，看看兵器吧，@好@钢@用@在@刀@刃@上。",
        "客官，这里有上好的衣甲鞋履和饰物。",
        "客官，药铺的丹药能救命，买几瓶吧。",
        "住一晚十两银子，包您精神百倍。",
        "客官慢走，想住店了再来。"};
    static final String[] loadingTips = {
        "方向键行走，确定键与人交谈或打开宝箱。",
        "左软键打开菜单，右软键打开系统菜单，可以存档和读档。",
        "在客栈住店可以恢复全队的生命和法力。"};
    static final String[] endingTexts = {
        "风波平息，柳云与同伴们踏上了新的旅途。",
        "江湖路远，后会有期。",
        "全剧终，感谢您的游玩。"};
}
