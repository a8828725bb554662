import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The item screens as a player runs them, from the server's frames through the keys to the frames the
 * game sends: the bag, the shop, the trade, the depot, the item panel and another player's info;
 * # tidies the bag (2350) or the depot (2351); a bag item on the shortcut bar is used on the target (958).
 */
public class ItemJobsTest extends WireCase {

    static final int FIRE = 65536;
    static final int STAR = 1024;

    Enemy keptPlayer;
    Graphics g = Image.createImage(240, 320).getGraphics();

    @Before
    public void player() {
        if (GameState.bag != null) {
            GameState.bag.cursor = 0;
        }
        GameState.focused = null;
        Inventory.resetSelection();
        keptPlayer = GameState.player;
        GameState.player = new Enemy();
        GameState.player.level = 10;
        GameState.player.profession = 1;
    }

    @After
    public void back() {
        GameState.uiMode = 0;
        GameState.screenMode = 0;
        GameState.focused = null;
        GameState.player = keptPlayer;
        Enemy.target = null;
    }

    /** A list of 908 of this type (0 bag, 1 worn, 3 pet gear) and capacity with these records. */
    static Bytes list(int type, int capacity, int items) {
        return new Bytes().i8(type).i8(capacity).i8(0).i8(capacity).i8(0).i8(0).i8(items);
    }

    /** The next frame the game sends, which must be of that command. */
    int[] expect(int command) throws Exception {
        int[] f = wire.next();
        assertEquals(command, f[0]);
        return f;
    }

    /** The shop's header (950 kind 0): its flags, its type and one tab. */
    void openShop(int flags, int type) throws Exception {
        wire.serve(950, new Bytes().i8(0).i8(flags).i16(0).i8(type).i16(0).text("Merchant", 4).text("", 4).i8(1)
            .text("Goods", 4).i32(7).i32(0).bytes());
        assertEquals(2, GameState.screenMode);
        GameState.paintScreen(g, 47);
    }

    /** The shop's first page (950 kind 1): item 601, 99 of them at price 10 and in stacks of 20. */
    void shopPage() throws Exception {
        tick(2048);
        expect(952);
        wire.serve(950, new Bytes().i8(1).i8(0).i8(1).i8(1).item(601, 0, 99, 0, 4, 0).i32(1).i16(-1).text("", 4).bytes());
        tick(GameState.DOWN_KEYS);
        assertEquals(601, Inventory.selectedGoods.id);
        expect(966);
    }

    @Test
    public void theBagKeepsItsKeysShowsTheDescriptionAndItsWornItemsAreTakenOff() throws Exception {
        wire.serve(908, list(0, 8, 2).item(501, 0, 3, 0, 4, 0).item(700, 1, 1, 1, 4, 1).bytes());
        wire.serve(908, list(1, 15, 1).item(710, 3, 1, 1, 4, 1).bytes());
        wire.serve(908, list(3, 5, 1).item(720, 0, 1, 1, 4, 1).bytes());
        assertEquals(720, GameState.petEquipment.get(0, false).id);

        GameState.bag.cursor = 0;
        tick(GameState.BACK_KEY);
        assertEquals(47, GameState.currentScreen());
        expect(966);
        // The answer describes the item: the detail line and the info popup show it.
        wire.serve(966, new Bytes().i16(501).text("Heals a little", 4).bytes());
        assertTrue(Inventory.titleText.indexOf("Heals a little") >= 0);
        GameState.paintScreen(g, 47);
        tick(FIRE);
        tick(1 << 2);
        assertEquals(2, GameState.uiMode);
        assertTrue(Ability.infoText.indexOf("Heals a little") >= 0);
        tick(FIRE);

        // A change the server makes to the bag leaves it the keys.
        wire.serve(976, new Bytes().i8(0).i16(501).i8(0).i8(1).bytes());
        tick(GameState.RIGHT_KEYS);
        assertEquals(700, Inventory.selectedGoods.id);
        expect(966);

        // Up from the bag's top row goes to the worn items; the one at position 3 is taken off (965).
        tick(GameState.UP_KEYS);
        assertSame(GameState.equipment, GameState.focused);
        tick(GameState.RIGHT_KEYS);
        assertEquals(710, Inventory.selectedGoods.id);
        expect(966);
        GameState.paintScreen(g, 47);
        tick(FIRE);
        tick(FIRE);
        int[] f = expect(965);
        assertEquals(710, Wire.shortAt(f, 1));
        assertEquals(0, GameState.uiMode);
        // Down from the worn items' bottom row gives the bag the keys again.
        tick(GameState.DOWN_KEYS);
        tick(GameState.DOWN_KEYS);
        assertSame(GameState.bag, GameState.focused);
    }

    @Test
    public void theShopAsksTheAmountTheMoneyBuysAndRefusesWhatThePurseCannotPay() throws Exception {
        wire.serve(908, list(0, 8, 0).bytes());
        wire.serve(624, new Bytes().i8(13).i32(800).bytes());
        wire.serve(624, new Bytes().i8(72).i32(5).bytes());
        wire.serve(624, new Bytes().i8(17).i32(30).bytes());
        assertEquals(800, Enemy.money);
        assertEquals(30, Inventory.coins);
        wire.serve(981, new Bytes().i8(0).i32(250).bytes());
        openShop(0, 0);
        shopPage();
        // Buy: the amount starts at what the purse buys, 25 of the 99; the bound money (5) pays none.
        tick(FIRE);
        tick(FIRE);
        assertEquals(3, GameState.uiMode);
        assertEquals(25, Inventory.amount);
        // The dialog leaves room for the item and its amount: its chosen option starts below them.
        Image image = Image.createImage(240, 320);
        GameState.paintScreen(image.getGraphics(), 47);
        int[] column = new int[320];
        image.getRGB(column, 0, 1, 60, 0, 1, 320);
        assertEquals(Widgets.DARK, column[160] & 0xFFFFFF);
        assertTrue((column[186] & 0xFFFFFF) != Widgets.DARK);
        tick(FIRE);
        assertEquals(Inventory.noMoneyText, GameState.messages.lastElement());
        wire.serve(624, new Bytes().i8(72).i32(500).bytes());
        tick(FIRE);
        tick(FIRE);
        tick(FIRE);
        int[] f = expect(880);
        assertEquals(601, Wire.shortAt(f, 6));
        assertEquals(25, f[9]);
    }

    @Test
    public void aShopThatBuysShowsItsNamesAndTakesTheBagsItems() throws Exception {
        wire.serve(908, list(0, 8, 1).item(501, 0, 1, 0, 4, 0).bytes());
        openShop(3, 2);
        assertTrue(Inventory.shopBuys && Inventory.showNames);
        shopPage();
        // Down from the list's last item gives the bag below it the keys: its item is sold (883).
        tick(GameState.DOWN_KEYS);
        assertSame(GameState.bag, GameState.focused);
        expect(966);
        GameState.paintScreen(g, 47);
        tick(FIRE);
        tick(FIRE);
        tick(FIRE);
        int[] f = expect(883);
        assertEquals(501, Wire.shortAt(f, 5));
    }

    @Test
    public void aTradeOffersItemsAndMoneyTakesThePartnersOfferIsConfirmedAndCancelled() throws Exception {
        wire.serve(908, list(0, 8, 1).item(501, 0, 5, 0, 4, 0).bytes());
        wire.serve(624, new Bytes().i8(13).i32(800).bytes());
        wire.serve(910, new Bytes().i32(77).text("Bob", 4).bytes());
        assertEquals(5, GameState.screenMode);
        GameState.paintScreen(g, 47);

        // Down gives the bag the keys; one of its five goes into the offer.
        tick(GameState.DOWN_KEYS);
        expect(966);
        tick(FIRE);
        tick(FIRE);
        tick(FIRE);
        assertEquals(1, GameState.tradeOffer.get(0, false).count);
        // Up leaves the bag: OK asks for the money, * sends it with the units offered (904).
        tick(GameState.UP_KEYS);
        tick(FIRE);
        tick(GameState.UP_KEYS);
        tick(FIRE);
        tick(STAR);
        int[] f = expect(904);
        assertEquals(1, Wire.intAt(f, 1));
        assertEquals(1, f[5]);
        assertEquals(501, Wire.intAt(f, 6));
        assertEquals(0, f[10]);
        assertEquals(1, Wire.intAt(f, 11));

        // The partner's offer (904) comes; * then confirms the deal (911).
        wire.serve(904, new Bytes().i32(50).i8(1).item(502, 3, 2, 0, 4, 0).bytes());
        assertEquals(50, Inventory.partnerMoney);
        assertEquals(502, GameState.tradeOther.get(0, false).id);
        GameState.paintScreen(g, 47);
        tick(STAR);
        tick(FIRE);
        expect(911);
        // Back and yes cancel the deal (906) and leave its screen; the unit offered is the bag's again.
        tick(GameState.BACK_KEY);
        tick(FIRE);
        expect(906);
        assertEquals(0, GameState.currentScreen());
        assertEquals(0, GameState.bag.get(0, false).locked);
    }

    @Test
    public void theDepotOpensWithItsListAndMovesMoneyAndItems() throws Exception {
        wire.serve(908, list(0, 8, 0).bytes());
        wire.serve(624, new Bytes().i8(13).i32(800).bytes());
        wire.serve(908, new Bytes().i8(2).i32(1001).i8(24).i8(0).i8(40).i8(0).i8(0).i8(1).item(530, 0, 7, 0, 4, 0)
            .bytes());
        assertEquals(47, GameState.currentScreen());
        assertEquals(6, GameState.screenMode);
        GameState.paintScreen(g, 47);
        // With no list chosen OK offers the money: 1 of the purse's 800 goes in (969).
        tick(FIRE);
        tick(FIRE);
        tick(GameState.UP_KEYS);
        tick(FIRE);
        int[] f = expect(969);
        assertEquals(1, f[5]);
        assertEquals(1, Wire.intAt(f, 6));
        // Up gives the depot the keys: one of its seven comes out (968).
        tick(GameState.UP_KEYS);
        assertSame(GameState.depot, GameState.focused);
        expect(966);
        tick(FIRE);
        tick(FIRE);
        tick(FIRE);
        f = expect(968);
        assertEquals(0, f[5]);
        assertEquals(530, Wire.shortAt(f, 6));
    }

    @Test
    public void theItemPanelTakesItemsFromTheBagGivesThemBackAndIsLeft() throws Exception {
        wire.serve(908, list(0, 8, 1).item(501, 0, 7, 0, 4, 0).bytes());
        GameState.bag.get(0, false).type = 16;
        wire.serve(2251, new Bytes().i8(0).i8(0).i8(1).text("Smith", 4).text("Forge", 4).text("Gem box", 4).i8(2)
            .i8(0).i32(16).i32(5).i16(0).i16(0).i8(1).i32(16).i32(5).i16(0).i16(0).i8(3).i8(0).bytes());
        assertEquals(3, GameState.screenMode);
        expect(966);
        GameState.paintScreen(g, 47);
        // One unit goes in; 0 hands the panel in (1073).
        tick(FIRE);
        tick(FIRE);
        tick(FIRE);
        assertEquals(501, GameState.panel.get(0, false).id);
        assertEquals(1, GameState.bag.get(0, false).locked);
        tick(1);
        expect(1073);
        // Up gives the panel the keys: the unit comes out again.
        tick(GameState.UP_KEYS);
        assertSame(GameState.panel, GameState.focused);
        tick(FIRE);
        tick(FIRE);
        assertNull(GameState.panel.get(0, false));
        assertEquals(0, GameState.bag.get(0, false).locked);
        // Back leaves the panel with nothing in it and the bag's units free.
        tick(GameState.DOWN_KEYS);
        tick(GameState.DOWN_KEYS);
        tick(FIRE);
        tick(FIRE);
        tick(FIRE);
        tick(GameState.BACK_KEY);
        assertEquals(0, GameState.currentScreen());
        assertEquals(0, GameState.panel.size());
        assertEquals(0, GameState.bag.get(0, false).locked);
    }

    @Test
    public void anotherPlayersInfoShowsTheGuildAndTheWornItemsAboveTheTabs() throws Exception {
        Bytes b = new Bytes().i32(6001).text("Rival", 4).i8(1).i8(0).i8(3).i8(25).i32(0).i32(500).i32(300).i32(0);
        for (int i = 0; i < 37; i++) {
            b = i == 14 ? b.i32(800) : b.i16(100);
        }
        b.i8(0).i8(0).i16(0).str("Knight").str("Wolves").str("").str("").i32(0).i32(0).i32(0).i32(0).i32(0).i32(0)
            .i16(0).i16(0).i32(0).str("").i8(1).i8(0).i8(0).i8(1).i8(1).i8(0);
        wire.serve(1004, b.bytes());
        assertEquals(1, GameState.screenMode);
        assertEquals("Wolves", Inventory.enemy.guildName);
        GameState.paintScreen(g, 47);
        // The tab row stands 28 pixels over the table, at 165 beside the worn items.
        for (int i = 0; i < Layout.equipSlots.length; i++) {
            assertTrue(Layout.equipSlots[i][1] + 18 < 165 - 28);
        }
    }

    @Test
    public void hashTidiesTheBagAndTheDepotAsTheAnswersLayThemOut() throws Exception {
        wire.serve(908, list(0, 8, 2).item(501, 0, 3, 0, 4, 0).item(502, 1, 1, 0, 4, 0).bytes());
        wire.serve(908, list(1, 15, 0).bytes());
        GameState.bag.cursor = 0;
        tick(GameState.BACK_KEY);
        expect(966);
        tick(2048);
        assertEquals(1, expect(2350).length);
        // The answer names each new slot's old slot and count: the bag is laid out in that order.
        wire.serve(2350, new Bytes().i8(2).i8(1).i8(1).i8(0).i8(3).bytes());
        assertEquals(502, GameState.bag.get(0, false).id);
        assertEquals(501, GameState.bag.get(1, false).id);
        assertEquals(GameState.getText(892), GameState.chatLine);

        tick(GameState.BACK_KEY);
        assertEquals(0, GameState.currentScreen());
        StatusPanel keeper = new StatusPanel();
        keeper.id = 4001;
        Enemy.target = keeper;
        wire.serve(908, new Bytes().i8(2).i32(4001).i8(8).i8(0).i8(8).i8(0).i8(0).i8(2).item(530, 0, 7, 0, 4, 0)
            .item(531, 1, 2, 0, 4, 0).bytes());
        assertEquals(6, GameState.screenMode);
        // The bag still has the keys: up from its top row leaves it, up again gives them to the depot.
        tick(GameState.UP_KEYS);
        tick(GameState.UP_KEYS);
        assertSame(GameState.depot, GameState.focused);
        expect(966);
        expect(966);
        tick(2048);
        assertEquals(4001, Wire.intAt(expect(2351), 1));
        wire.serve(2351, new Bytes().i8(2).i8(1).i8(2).i8(0).i8(7).bytes());
        assertEquals(531, GameState.depot.get(0, false).id);
        assertEquals(530, GameState.depot.get(1, false).id);
        assertEquals(GameState.getText(891), GameState.chatLine);
    }

    @Test
    public void aBagItemOnTheBarIsUsedOnTheTargetAndStartsTheSharedCooldown() throws Exception {
        wire.serve(908, list(0, 8, 2).item(1001, 0, 3, 0, 4, 0).item(1002, 1, 2, 0, 4, 0).bytes());
        wire.serve(1220, new Bytes().i16(2).i32(1001).str("Tonic").i16(1).i32(1).i32(0).i32(0).i32(0).i32(0)
            .i32(1002).str("Elixir").i16(2).i32(1).i32(0).i32(0).i32(0).i32(0).bytes());
        StatusPanel wolf = new StatusPanel();
        wolf.id = 3001;
        Enemy.target = wolf;
        GameState.useSlot(0x400003E9);
        int[] f = expect(958);
        assertEquals(3001, Wire.intAt(f, 3));
        // The other stack with no cooldown of its own counts from the same use.
        assertEquals(GameState.bag.findById(1001).lastUseTime, GameState.bag.findById(1002).expireTime);
        assertTrue(GameState.bag.findById(1002).expireTime > 0);
    }
}
