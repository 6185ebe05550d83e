/**
 * The title menu's data: its entries, the help pages and their headings, the settings' labels
 * and the lines of the about page.
 */
public final class GameData2 {
    static final String[] entries = {"新游戏", "继续游戏", "游戏帮助", "关于", "游戏设置", "游戏中心", "退出"};
    static final String[] helpTitles = {"操作说明", "游戏技巧"};
    static final String[] helpPages = {
        "方向键或2、4、6、8键：行走，在菜单中选择。确定键或5键：与人交谈、打开宝箱、确认。左软键：打开游戏菜单，在提问中选“是”。右软键：打开系统菜单，在菜单中返回，在提问中选“否”。0键：跳过剧情。9键：飞行（需开启）。地图左边写着所在地点的名字。游戏暂停时按确定或5键继续。标题画面中按左右键选择，按确定键进入；没有存档时不能继续游戏。游戏设置中可以开关音乐，按左右键调节音量。在帮助中按左右键换一项，说明较长时按左软键翻页。",
        "多与城镇中的人交谈可以得到线索。宝箱里有金钱和道具。战斗前记得在客栈休息，及时存档。"};
    static final String[] settingNames = {"音乐："};
    static final String[] credits = {"游戏制作", "策划：制作组", "程序：制作组", "美术：制作组", "音乐：制作组", "测试：制作组",
        "客服：制作组", "发行：制作组", "感谢您的支持", "祝您游戏愉快"};
}
