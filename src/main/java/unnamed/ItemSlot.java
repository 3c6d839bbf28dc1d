/*
 * Holds one inventory entry as a short index and a byte quantity, and at startup reads one text
 * resource and hands its three named sections to the item, equipment and skillbook tables.
 */
package unnamed;

import com.molyfun.engine._main.TheInnOfJustice;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public class ItemSlot {
	public short index;
	public byte quantity;

	/**
	 * id and count are narrowed to short and byte, so a count above 127 wraps to a negative
	 * quantity.
	 */
	public ItemSlot(byte type, int id, int count) {
		index = (short)id;
		quantity = (byte) count;
	}

	/**
	 * 获得该物品后的操作
	 */
	public final void add(int i) {
		this.quantity += i;
	}

	/**
	 * 移除物品
	 */
	public final void remove(int num) {
		this.quantity -= num;
	}
	
	public static void loadItemTables() {
		String text = null;
		try {
			text = ResourceReader.readText("/b/3");
		} catch (IOException e) {
			Logger.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + e);
			Logger.println("@<com.molyfun.engine._modules.Items.initialize> loadFile");
			e.printStackTrace();
			Logger.println();
			
			// The alert is shown unless screenMode and consoleMode are both set.
			if (!Config.screenMode || !Config.consoleMode) {
				Alert alert = new Alert(e.toString(), "@<com.molyfun.engine._modules.Items.initialize> loadFile 出现异常!",
						null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				TheInnOfJustice.getDisplay().setCurrent(alert);
			}
		}
		
		// All three sections are cut from the same text and loaded in this order.
		ItemTable.load(ResourceReader.getSection(text, "useitems"));
		EquipmentTable.load(ResourceReader.getSection(text, "equipments"));
		SkillbookTable.load(ResourceReader.getSection(text, "skillbooks"));
	}
}
