/*
 * Stand-in for the battery boards around the phone (devices; none exist here): switchOn() puts the
 * default boards in range of the FastBle stand-in (BleManager.addPeripheral), so that the app's
 * scans find them and its connections reach them; switchOff() takes them away again. Each board
 * is a Board (see there for the protocol it answers and the state it keeps).
 *
 * Default boards:
 *   LE_BMS_4S100  A4:C1:38:5E:21:07  LiFePO4 4S 100 Ah, 78 %, drawing 3.2 A, new firmware,
 *                 FIRST-LEVEL PASSWORD "123456"; its MAC has the Telink prefix the app checks
 *                 the IC type for (IC type 0, so no OTA is offered).
 *   LE_BMS_7S20   70:3E:97:0B:64:12  NMC 7S 20 Ah, 55 %, charging at 2.5 A, OLD FIRMWARE (no base
 *                 info extension, so the app switches its MOS with 0xE1), NO PASSWORD.
 * Both take the app key "LEAPP1", second-level password "654321", base app key "LEBASE".
 */
package standin.board;

import com.clj.fastble.BleManager;

import java.util.ArrayList;
import java.util.List;

public final class BoardStandIn {

    public static final String PASSWORD_BOARD_MAC = "A4:C1:38:5E:21:07";
    public static final String PASSWORD_BOARD_NAME = "LE_BMS_4S100";
    public static final String PASSWORD = "123456";
    public static final String OPEN_BOARD_MAC = "70:3E:97:0B:64:12";
    public static final String OPEN_BOARD_NAME = "LE_BMS_7S20";

    private static final List<Board> boards = new ArrayList<>();

    private BoardStandIn() {
    }

    /** Puts the default boards in range (new boards in their default state); no-op while on. */
    public static synchronized void switchOn() {
        if (!boards.isEmpty()) {
            return;
        }
        Board locked = new Board(PASSWORD_BOARD_NAME, PASSWORD_BOARD_MAC, -58, 4, 3300, 100, 78, -3.2f, true);
        locked.setFirstPassword(PASSWORD);
        Board open = new Board(OPEN_BOARD_NAME, OPEN_BOARD_MAC, -71, 7, 3850, 20, 55, 2.5f, false);
        open.setOldFirmware(true);
        add(locked);
        add(open);
    }

    /** Takes every board out of range (their links drop). */
    public static synchronized void switchOff() {
        for (Board board : boards) {
            BleManager.getInstance().removePeripheral(board);
        }
        boards.clear();
    }

    /** Puts one more board in range. */
    public static synchronized Board add(Board board) {
        boards.add(board);
        BleManager.getInstance().addPeripheral(board);
        return board;
    }

    public static synchronized List<Board> boards() {
        return new ArrayList<>(boards);
    }

    /** The board with this MAC (any case), or null. */
    public static synchronized Board board(String mac) {
        for (Board board : boards) {
            if (board.getMac().equalsIgnoreCase(mac)) {
                return board;
            }
        }
        return null;
    }
}
