/*
 * Drives a skill-training page as a state machine keyed on the shared gameState.mode. Modes 1 and
 * 2 list the current party member's learned skills, 3 is a two-item popup, 4 a scrolling
 * description, 5 the list of skill books and 6 a confirm dialog. handleKey moves between modes and
 * paintScreen draws the active one. fillSkills needs the arrays allocated by loadBook, and
 * confirming a book raises one skill level and removes that book.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MartialTrainingScreen extends BaseScreen {

	private static MartialTrainingScreen instance;
	/**
	 * Shared with the equipment screen: mode, party, partyIndex and arrowOffset are read and
	 * written here, so setGameState must be called before painting or keys.
	 */
	private static EquipmentScreen gameState;
	private static Layout assets;

	/**
	 * Compacted copies of the member's skills whose level is above zero, taken from slot 2 onward;
	 * the first skillCount entries are valid.
	 */
	private byte[] skillIds;
	private byte[] skillLevels;
	/**
	 * Each kept skill's source slot minus 2.
	 */
	private byte[] skillIndices;
	private byte skillCount = 0;
	/**
	 * cursor is the highlighted row of the 4-row window (0..3) and scrollOffset the first entry
	 * shown; each up or down move sets selectedIndex to their sum.
	 */
	private byte cursor = 0;
	private byte scrollOffset = 0;
	private int selectedIndex = 0;
	/**
	 * Centres text in a 20-pixel row: a 12-pixel line height gives (20-12)/2 = 4, and a height of
	 * 20 or more gives 0.
	 */
	private final int textYOffset =
			20 > Fonts.lineHeight ? (20 - Fonts.lineHeight) / 2 : 0;

	private String[] menuItems = { "\u7ec3\u529f", "\u67e5\u770b" };
	private int menuIndex = 0;

	/**
	 * Book list cursor state in the same scheme as the skill list, with a 7-row window; countBooks
	 * resets all four.
	 */
	private int bookCount = 0;
	private int bookRow = 0;
	private int bookScrollTop = 0;
	private int selectedBook = 0;
	/**
	 * skillId and skillLevel hold the tier and sub-tier of the chosen book; pendingIndex is the
	 * slot in the member's full skill arrays that confirming raises.
	 */
	private int skillId = 0;
	private int skillLevel = 0;
	private int pendingIndex = 0;
	private String confirmText = "\u662f\u5426\u786e\u8ba4\u4fee\u70bc?";

	private MartialTrainingScreen() {
	}

	public static MartialTrainingScreen getInstance() {
		if (instance == null) {
			instance = new MartialTrainingScreen();
			assets = Layout.getInstance();
		}
		return instance;
	}

	public static void setGameState(EquipmentScreen state) {
		gameState = state;
	}

	public final void paintScreen(Graphics graphics) {
		// The portrait and skill list frame is drawn in every mode except 4, 5 and 6, which cover
		// that area themselves.
		switch (gameState.mode) {
			case 4:
			case 5:
			case 6:
				break;
			default:
				paintFrame(graphics);
				break;
		}
		switch (gameState.mode) {
			case 1:
			case 2:
				EquipmentScreen.drawArrows(graphics,
						assets.originX + 13,
						assets.originY + 30,
						gameState.arrowOffset);
				break;
			case 3:
				paintBookMenu(graphics);
				break;
			case 4:
				paintDetail(graphics);
				break;
			case 5:
				paintBookList(graphics,
						assets.originX + 13,
						assets.originY + 30,
						150, 162);
				break;
			case 6:
				paintBookList(graphics,
						assets.originX + 13,
						assets.originY + 30,
						150, 162);
				// Mode 6 draws the book list with a confirm box over it, and both soft keys sit on
				// the box's bottom edge.
				Background.drawBox(graphics,
						assets.originX + 28,
						assets.originY + 42,
						120, 60);
				Background.drawLabel(graphics, confirmText,
						Background.panelColor,
						assets.originX + 28,
						assets.originY + 42,
						120, 40);
				ImageRenderer.drawSoftKey(graphics,
						Background.panelColor,
						(byte) 0,
						assets.originX + 28 + 2,
						assets.originX + 28 + 120 - 2,
						assets.originY + 42 + 60 - 2);
				ImageRenderer.drawSoftKey(graphics,
						Background.panelColor,
						(byte) 1,
						assets.originX + 28 + 2,
						assets.originX + 28 + 120 - 2,
						assets.originY + 42 + 60 - 2);
				break;
		}
	}

	private void paintFrame(Graphics graphics) {
		gameState.drawCharIcon(graphics);
		paintPortrait(graphics);
		paintSkillList(graphics,
				assets.originX + 13,
				assets.originY + 105,
				152, 92);
		ImageRenderer.drawSoftKey(graphics,
				Background.panelColor,
				(byte) 0,
				assets.originX,
				assets.originX + 176,
				assets.originY + 204);
		ImageRenderer.drawSoftKey(graphics,
				Background.panelColor,
				(byte) 1,
				assets.originX,
				assets.originX + 176,
				assets.originY + 204);
	}

	private static void paintPortrait(Graphics graphics) {
		// The portrait follows the current member's unitId, so it changes with left and right
		// switching.
		Image portrait = Assets.portraits[
				gameState.party[gameState.partyIndex].unitId];
		ImageRenderer.drawImage(portrait,
				graphics,
				assets.originX + 80,
				assets.originY + 30,
				0, 0);
	}

	private void paintSkillList(
			Graphics graphics,
			int x, int y,
			int w, int h) {
		Background.drawBox(graphics, x, y, w, h);
		x += 6; y += 6;
		graphics.setFont(Fonts.listFont);
		int i = 0;
		// Four visible rows; rows past skillCount stay empty.
		while (i < 4) {
			if (i + scrollOffset < skillCount) {
				int color =
						i + scrollOffset == selectedIndex ?
						Background.selectedTextColor
						: Background.textColor;
				// The highlight is placed by cursor, which matches i for the selected entry, and
				// is drawn as two 10-pixel halves with top and bottom colours.
				if (i + scrollOffset == selectedIndex) {
					graphics.setColor(Background.selectBarTop);
					graphics.fillRect(x, y + 20 * cursor, 140, 10);
					graphics.setColor(Background.selectBarBottom);
					graphics.fillRect(x, y + 20 * cursor + 10, 140, 10);
				}
				graphics.setColor(color);
				graphics.drawString(
						MapLoader.getName(skillIds[i + scrollOffset]),
						x + 2, y + 20 * i + textYOffset, 0);
				// The rank is right-aligned 2 pixels inside the 140-pixel row (anchor 24 is
				// RIGHT|TOP).
				graphics.drawString(
						SkillbookTable.getRankLabel(skillLevels[i + scrollOffset]),
						x + 140 - 2, y + 20 * i + textYOffset, 24);
			}
			i++;
		}
	}

	private void paintBookMenu(Graphics graphics) {
		boolean sel0 = false, sel1 = false;
		int c0 = Background.textColor;
		int c1 = Background.textColor;
		Background.drawBox(graphics,
				assets.originX + 38,
				assets.originY + 56,
				100, 91);
		// menuIndex decides which of the two buttons gets the focus box and the highlighted text
		// colour.
		switch (menuIndex) {
			case 0:
				sel0 = true;
				c0 = Background.selectedTextColor;
				break;
			case 1:
				sel1 = true;
				c1 = Background.selectedTextColor;
				break;
		}
		if (sel0) {
			Background.drawFocusBox(false, graphics,
					assets.originX + 38 + 17,
					assets.originY + 56 + 10, 66, 30);
		} else {
			Background.drawBox(graphics,
					assets.originX + 38 + 17,
					assets.originY + 56 + 10, 66, 30);
		}
		if (sel1) {
			Background.drawFocusBox(false, graphics,
					assets.originX + 38 + 17,
					assets.originY + 56 + 20 + 30, 66, 30);
		} else {
			Background.drawBox(graphics,
					assets.originX + 38 + 17,
					assets.originY + 56 + 20 + 30, 66, 30);
		}
		Background.drawLabel(graphics, menuItems[0], c0,
				assets.originX + 38 + 17,
				assets.originY + 56 + 10, 66, 30);
		Background.drawLabel(graphics, menuItems[1], c1,
				assets.originX + 38 + 17,
				assets.originY + 56 + 20 + 30, 66, 30);
	}

	private void paintDetail(Graphics graphics) {
		Background.drawBox(graphics,
				assets.originX + 13,
				assets.originY + 30,
				150, 162);
		graphics.setColor(Background.textColor);
		graphics.drawString(
				MapLoader.getName(skillIds[selectedIndex]),
				Config.halfWidth,
				assets.originY + 30 + 4,
				17);
		// The body text comes from TextScroller, set up by showDescription before mode 4 is
		// entered.
		TextScroller.paintText(graphics);
		ImageRenderer.drawSoftKey(graphics,
				Background.panelColor,
				(byte) 1,
				assets.originX,
				assets.originX + 176,
				assets.originY + 204);
	}

	private void paintBookList(
			Graphics graphics,
			int x, int y,
			int w, int h) {
		Background.drawBox(graphics, x, y, w, h);
		x += 6; y += 6;
		graphics.setFont(Fonts.listFont);
		int i = 0;
		// Seven rows of 20 pixels plus the 6-pixel inset take 146 of the 162-pixel box.
		while (i < 7) {
			if (i + bookScrollTop < bookCount) {
				int color =
						i + bookScrollTop == selectedBook ?
						Background.selectedTextColor
						: Background.textColor;
				if (i + bookScrollTop == selectedBook) {
					graphics.setColor(Background.selectBarTop);
					graphics.fillRect(x, y + 20 * bookRow, 140, 10);
					graphics.setColor(Background.selectBarBottom);
					graphics.fillRect(x, y + 20 * bookRow + 10, 140, 10);
				}
				// the packed slot value carries the book in its high half
				// and the icon argument in its low half
				Background.drawValueLabel(graphics,
						SkillbookTable.getName(
								Initializer.packedAt(
										(byte) 6, i + bookScrollTop) >>> 16),
						color,
						Assets.digitImages,
						Initializer.packedAt(
								(byte) 6, i + bookScrollTop) & 0xFFFF,
						x + 2,
						y + 20 * i + textYOffset,
						140, 20);
			}
			i++;
		}
		ImageRenderer.drawSoftKey(graphics,
				Background.panelColor,
				(byte) 1,
				assets.originX,
				assets.originX + 176,
				assets.originY + 204);
	}

	public final void loadBook() {
		resetCursor();
		// Each array is two shorter than the member's, because the first two skill slots are
		// skipped; a member with fewer than two slots gives a negative size and
		// NegativeArraySizeException.
		skillIds = new byte[
				gameState.party[gameState.partyIndex].skillIds.length - 2];
		skillLevels = new byte[
				gameState.party[gameState.partyIndex].skillLevels.length - 2];
		skillIndices = new byte[
				gameState.party[gameState.partyIndex].skillIds.length - 2];
		fillSkills();
	}

	private void resetCursor() {
		skillCount = 0;
		cursor = 0;
		scrollOffset = 0;
		selectedIndex = 0;
	}

	private void fillSkills() {
		skillCount = 0;
		byte i = 0;
		// Keeps only skills above level zero and packs them to the front. Example: levels {0, 3,
		// 1} from slot 2 on give skillCount 2 and skillIndices {1, 2}.
		while (i < skillIds.length) {
			if (gameState.party[gameState.partyIndex].skillLevels[i + 2] > 0) {
				skillIds[skillCount] =
						gameState.party[gameState.partyIndex].skillIds[i + 2];
				skillLevels[skillCount] =
						gameState.party[gameState.partyIndex].skillLevels[i + 2];
				skillIndices[skillCount] = i;
				skillCount++;
			}
			i++;
		}
	}

	private void resetMenu() {
		menuIndex = 0;
	}

	private void showDescription() {
		// Joins the name, description and level detail on separate lines and hands the text to
		// TextScroller for the mode 4 page.
		String detail = new StringBuffer(
				String.valueOf(MapLoader.getName(skillIds[selectedIndex])))
				.append(":\n").append(MapLoader.getDescription(
						skillIds[selectedIndex]))
				.append("\n").append(MapLoader.getDetail(
						skillIds[selectedIndex],
						skillLevels[selectedIndex],
						true)).toString();
		TextScroller.setText(detail,
				Background.textColor,
				assets.originX + 13 + 8,
				assets.originY + 30 + 30,
				142, 124, 4);
	}

	private void countBooks() {
		bookCount = 0;
		bookRow = 0;
		bookScrollTop = 0;
		selectedBook = 0;
		// bookCount is the size of the list Initializer.itemsOf returns for 6.
		bookCount = Initializer.itemsOf((byte) 6).size();
	}

	public final void handleKey(int code) {
		// While a message is shown, any key only hides it and is consumed.
		if (CharacterLoader.messages.visible) {
			CharacterLoader.messages.setVisible(false);
			return;
		}
		switch (gameState.mode) {
			case 0:
				return;
			case 1:
			case 2:
				if (code == Config.leftKey || code == 102) {
					// Decrements first, then wraps, so member 0 moves to the last member. The
					// skill list is rebuilt for the new member and the arrowOffset restarts at 2.
					gameState.partyIndex = --gameState.partyIndex > -1 ?
							gameState.partyIndex :
							(byte) (gameState.party.length - 1);
					resetCursor();
					fillSkills();
					gameState.arrowOffset = 2;
					return;
				}
				if (code == Config.rightKey || code == 104) {
					// Wraps forward: with three members, index 2 becomes 3 and then 0.
					gameState.partyIndex = ++gameState.partyIndex < gameState.party.length ?
							gameState.partyIndex : (byte) 0;
					resetCursor();
					fillSkills();
					gameState.arrowOffset = 2;
					return;
				}
				if (code == Config.softRightKey) {
					gameState.mode = 0;
					return;
				}
				// Up moves the highlight first and scrolls the window only when it is already on
				// the top row.
				if (code == Config.upKey || code == 116) {
					if (cursor > 0) {
						cursor--;
					} else if (scrollOffset > 0) {
						scrollOffset--;
					}
					selectedIndex = cursor + scrollOffset;
					return;
				}
				// Down moves the highlight to row 3 or the last skill, then scrolls. Example: with
				// 6 skills and cursor 3, scrollOffset goes 0, 1, 2 and stops, since 2 + 3 = 5 is
				// the last index.
				if (code == Config.downKey || code == 98) {
					if (cursor < 3) {
						if (cursor < skillCount - 1) {
							cursor++;
						}
					} else if (scrollOffset + cursor < skillCount - 1) {
						scrollOffset++;
					}
					selectedIndex = cursor + scrollOffset;
					return;
				}
				// The popup opens only when the member has at least one listed skill.
				if (code == Config.fireKey || code == 103
						|| code == Config.softLeftKey) {
					if (skillCount == 0) {
						return;
					}
					resetMenu();
					gameState.mode = 3;
					return;
				}
				if (code == Config.softRightKey) {
					gameState.mode = 1;
					return;
				}
				break;
			case 3:
				if (code == Config.upKey || code == 116) {
					// Wraps between the two popup items.
					menuIndex = --menuIndex > -1 ?
							menuIndex : menuItems.length - 1;
					return;
				}
				if (code == Config.downKey || code == 98) {
					menuIndex = ++menuIndex < menuItems.length ?
							menuIndex : 0;
					return;
				}
				if (code == Config.fireKey || code == 103
						|| code == Config.softLeftKey) {
					switch (menuIndex) {
						case 0:
							countBooks();
							Logger.log("ceng5_BookMAX=" + bookCount);
							// With no books, a message is shown and the page returns to mode 2.
							if (bookCount < 1) {
								CharacterLoader.messages.show("  \u65e0\u53ef\u5b66\u4e60\u79d8\u7c4d  ");
								CharacterLoader.messages.setVisible(true);
								gameState.mode = 2;
								return;
							}
							gameState.mode = 5;
							break;
						case 1:
							showDescription();
							gameState.mode = 4;
							break;
					}
					return;
				}
				if (code == Config.softRightKey) {
					gameState.mode = 2;
					return;
				}
				break;
			case 4:
				if (code == Config.softRightKey) {
					gameState.mode = 2;
					return;
				}
				break;
			case 5:
				if (code == Config.upKey || code == 116) {
					if (bookRow > 0) {
						bookRow--;
					} else if (bookScrollTop > 0) {
						bookScrollTop--;
					}
					selectedBook = bookRow + bookScrollTop;
					return;
				}
				if (code == Config.downKey || code == 98) {
					if (bookRow < 6) {
						if (bookRow < bookCount - 1) {
							bookRow++;
						}
					} else if (bookScrollTop + bookRow < bookCount - 1) {
						bookScrollTop++;
					}
					selectedBook = bookRow + bookScrollTop;
					return;
				}
				if (code == Config.fireKey || code == 103
						|| code == Config.softLeftKey) {
					// The slot must be a SkillbookTable, or the cast throws ClassCastException;
					// its index gives the tier to match and the sub-tier as the level the book
					// teaches.
					ItemSlot book = (SkillbookTable) Initializer.slotAt(
							(byte) 6, selectedBook);
					skillId = SkillbookTable.getTier(book.index);
					skillLevel = SkillbookTable.getSubTier(book.index);
					byte i = 0;
					// Searches the member's full skill arrays, including the first two slots the
					// skill list hides.
					while (i < gameState.party[gameState.partyIndex].skillIds.length) {
						if (gameState.party[gameState.partyIndex].skillIds[i] == skillId) {
							// Refuses a book whose level the member already has.
							if (gameState.party[gameState.partyIndex].skillLevels[i]
									>= skillLevel) {
								CharacterLoader.messages.show("  \u65e0\u9700\u91cd\u590d\u5b66\u4e60  ");
								CharacterLoader.messages.setVisible(true);
								return;
							}
							// Levels are learned one at a time: a level-3 book needs the skill at
							// level 2, so a member at level 1 is refused with a message naming the
							// book at index minus one.
							if (gameState.party[gameState.partyIndex].skillLevels[i]
									< skillLevel - 1) {
								CharacterLoader.messages.show("  \u6b66\u827a\u4e0d\u53ef\u8d8a\u7ea7\u4fee\u70bc  ");
								CharacterLoader.messages.show("  \u6613\u8d70\u706b\u5165\u9b54  ");
								CharacterLoader.messages.show(
										new StringBuffer("  \u9700\u8981").append(
												SkillbookTable.getName(
														book.index - 1))
												.append("  ").toString());
								CharacterLoader.messages.setVisible(true);
								return;
							}
							// An acceptable book moves to the confirm dialog and remembers the
							// slot to raise.
							gameState.mode = 6;
							pendingIndex = i;
							return;
						}
						i++;
					}
					// Reached only when no skill of this member matches the book's tier.
					CharacterLoader.messages.show("  \u6b64\u4eba\u4e0d\u64c5\u672c\u6b66\u827a  ");
					CharacterLoader.messages.setVisible(true);
					return;
				}
				if (code == Config.softRightKey) {
					gameState.mode = 2;
					return;
				}
				break;
			case 6:
				if (code == Config.fireKey || code == 103
						|| code == Config.softLeftKey) {
					// Confirming raises the pending skill by one and removes one copy of the
					// selected book.
					gameState.party[gameState.partyIndex].skillLevels[pendingIndex]++;
					Initializer.takeItem((byte) 6, selectedBook, 1);
					CharacterLoader.messages.show("  \u5b66\u4e60\u6210\u529f  ");
					CharacterLoader.messages.show(
							new StringBuffer(" ").append(
									MapLoader.getName(
											gameState.party[gameState.partyIndex].skillIds[pendingIndex]))
									.append("\u7b49\u7ea7\u63d0\u5347! ").toString());
					CharacterLoader.messages.setVisible(true);
					// Recounting moves the book cursor back to the top, and fillSkills shows the
					// new level in the skill list.
					countBooks();
					fillSkills();
					gameState.mode = 5;
				} else if (code == Config.softRightKey) {
					gameState.mode = 5;
				}
				// Runs after confirm, cancel or any other key: when the last count found no books,
				// the page falls back to mode 2.
				if (bookCount < 1) {
					gameState.mode = 2;
				}
				return;
			default:
				break;
		}
	}

	public static void resetMode() {
		// Clears the arrow offset that party switching sets to 2.
		gameState.arrowOffset = 0;
	}

}
