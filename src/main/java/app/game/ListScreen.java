package app.game;

import javax.microedition.lcdui.Graphics;

public final class ListScreen {
	public int result = 0;
	public GameCanvas canvas;
	public int mode = 0;
	public int screenType = 0;
	public TextRenderer renderer;
	public char[] text = new char[0];
	public short[][] pages;
	public char[] title = new char[0];
	public static int gap = 4;
	public static int contentWidth = 176 - (gap << 1);
	public static int buttonHeight = 16;
	public static int padding = 8;
	public int originX = 0;
	public int originY = 0;
	public int width = 0;
	public int height = 0;
	public int infoX = 0;
	public int infoY = 0;
	public int centerX = 0;
	public int topY = 0;
	public int bottomY = 0;
	public int arrowSpan = 0;
	public int arrowCount = 0;
	public int innerX = 0;
	public int innerY = 0;
	public int innerWidth = 0;
	public int innerHeight = 0;
	public int labelY = 0;
	public int pendingCommand = -1;
	public boolean scrollable = false;
	public int scrollOffset = 0;
	public int visibleCount = 0;
	public int softKeyState;
	private boolean running;

	private void drawBevel(Graphics gc) {
		int x = this.originX + (this.width >> 1);
		int y = ((this.originY + this.height) - 1);
		int radius = 24;
		while (radius >= 0) {
			gc.setColor(0);
			gc.drawRect(x, y, 0, 0);
			gc.drawRect((x + 1) + (radius + 1), y, 2, 0);
			gc.setColor(16777215);
			gc.drawRect(x + 1, y, radius, 0);
			radius -= 2;
			y++;
			x--;
		}
		gc.setColor(0);
		gc.drawRect(x, y, 0, 0);
		gc.drawRect((x + 1) + (radius + 1), y, 2, 0);
	}

	private void drawScrollBar(Graphics gc) {
		gc.setClip(0, 0, 176, 208);
		gc.setColor(-16777216);
		if (!this.scrollable) {
			return;
		}
		gc.setColor(0);
		for (int i = 0; i < this.arrowCount; i++) {
			int lineWidth = this.arrowSpan - (i << 1);
			int lineX = this.centerX + ((this.arrowSpan - lineWidth) >> 1);
			if (this.scrollOffset > 0) {
				gc.drawLine(lineX, (this.topY + this.arrowCount) - i - 1, (lineX + lineWidth) - 1, (this.topY + this.arrowCount) - i - 1);
			}
			int maxOffset = this.screenType == 8
				? (GameCanvas.rankEntries.length * ((this.renderer.height << 1) + this.renderer.lineGap + 4 + 7)) - this.innerHeight
				: (this.pages.length - this.visibleCount) * (this.renderer.height + this.renderer.lineGap);
			if (this.scrollOffset >= maxOffset) {
				this.scrollOffset = maxOffset;
			}
			if (this.scrollOffset < maxOffset) {
				gc.drawLine(lineX, ((this.bottomY - this.arrowCount) + i), (lineX + lineWidth) - 1, ((this.bottomY - this.arrowCount) + i));
			}
		}
	}

	public final void paint(Graphics gc) {
		gc.setClip(0, 0, 176, 208);
		switch (this.screenType) {
			case 0:
				gc.setColor(4478344);
				gc.fillRect(0, 0, 176, 208);
				break;
			case 1:
				GameCanvas.drawPanel(gc, this.originX, this.originY, this.width, this.height, false);
				break;
			case 3:
			case 5:
				GameCanvas.drawPanel(gc, this.originX, this.originY, this.width, this.height, true);
				drawBevel(gc);
				GameCanvas.drawFooter(gc);
				if (GameCanvas.controlMode == 1 && !GameCanvas.isOverlayHidden()) {
					GameCanvas.drawTouchOverlay(gc, false);
				}
				break;
			case 4:
				GameCanvas.drawPanel(gc, this.originX, this.originY, this.width, this.height, true);
				break;
			case 7:
				gc.setColor(8693181);
				gc.fillRect(this.originX, this.originY, this.width, this.height);
				gc.setColor(16777215);
				gc.drawRect(this.originX, this.originY, this.width - 1, this.height - 1);
				this.renderer.drawBox(gc, this.text, this.innerX, this.innerY, this.innerWidth, this.innerHeight, 3);
				GameCanvas.spriteMenuItems.drawFrame(gc, 10, this.infoX, this.infoY, (byte) 0);
				return;
			case 8:
				GameCanvas.drawBackground(gc, 0);
				GameCanvas.boldFont.drawBox(gc, this.title, 0, 0, 176, 13, 3);
				GameCanvas.paintSoftKeys(gc, this.softKeyState);
				gc.setClip(this.innerX, this.innerY, this.innerWidth, this.innerHeight);
				int yPos = this.innerY - this.scrollOffset;
				int itemHeight = (this.renderer.height << 1) + this.renderer.lineGap + 4;
				for (int i = 0; i < GameCanvas.rankEntries.length; i++) {
					if (GameCanvas.playerRank == GameCanvas.rankEntries[i].rank) {
						gc.setColor(14576471);
						if (GameCanvas.playerRank > 5) {
							if (GameCanvas.requestType == 1) {
								gc.setColor(0);
								gc.fillRect(84, yPos - 3, 2, 1);
								gc.fillRect(88, yPos - 3, 2, 1);
								gc.fillRect(92, yPos - 3, 2, 1);
								gc.setColor(14576471);
							}
						}
					} else {
						gc.setColor(14605411);
					}
					gc.fillRect(0, yPos, 176, itemHeight);
					this.renderer.drawString(gc, GameCanvas.rankEntries[i].name, this.innerX + 7, yPos + 2, 20);
					this.renderer.drawString(gc, GameCanvas.rankEntries[i].label, (this.innerX + this.innerWidth) - 7, yPos + 2, 24);
					this.renderer.drawString(gc, String.valueOf(GameCanvas.rankEntries[i].rank), this.innerX + 7, (yPos + this.renderer.height) + this.renderer.lineGap + 2, 20);
					this.renderer.drawString(gc, String.valueOf(GameCanvas.rankEntries[i].score), (this.innerX + this.innerWidth) - 7, (yPos + this.renderer.height) + this.renderer.lineGap + 2, 24);
					yPos += itemHeight + 7;
				}
				drawScrollBar(gc);
				return;
			case 9:
				gc.setColor(12179151);
				gc.fillRect(0, 0, 176, 208);
				gc.setColor(8495804);
				gc.fillRect(0, 0, 176, 13);
				gc.fillRect(0, 194, 176, 14);
				gc.setClip(0, 0, 176, 208);
				break;
		}
		if (this.title != null && this.title.length > 0) {
			GameCanvas.boldFont.drawBox(gc, this.title, 0, 0, 176, 13, 3);
		}
		drawScrollBar(gc);
		if (this.scrollOffset == 0) {
			gc.setClip(this.innerX, this.innerY - this.arrowCount - 2, this.innerWidth, this.innerHeight + this.arrowCount + 2);
		} else {
			gc.setClip(this.innerX, this.innerY, this.innerWidth, this.innerHeight);
		}
		switch (this.mode) {
			case 0:
			case 1:
			case 2:
				if (this.scrollable) {
					this.renderer.drawLines(gc, this.text, this.pages, this.innerX, this.innerY - this.scrollOffset % (this.renderer.height + this.renderer.lineGap),
						this.innerWidth, 1, this.scrollOffset / (this.renderer.height + this.renderer.lineGap), this.visibleCount + 1);
				} else {
					this.renderer.drawBox(gc, this.text, this.innerX, this.innerY, this.innerWidth, this.innerHeight, 3);
				}
				break;
			case 3:
				this.renderer.drawBox(gc, this.text, this.innerX, this.innerY, this.innerWidth, this.innerHeight, 17);
				break;
		}
		gc.setClip(0, 0, 176, 208);
		switch (this.mode) {
			case 3:
				gc.drawRect(gap, this.labelY, contentWidth - 1, buttonHeight - 1);
				this.renderer.drawStringInRect(gc, GameCanvas.keyMap.textBuffer.toString(), gap, this.labelY, contentWidth, buttonHeight, 3);
				break;
		}
		if (this.mode != 2) {
			GameCanvas.paintSoftKeys(gc, this.softKeyState);
		}
	}

	public static int runPage(int mode, int screenType, char[] text, char[] title, TextRenderer renderer, GameCanvas canvas, int softKey) {
		canvas.activeScreen = new ListScreen(mode, screenType, text, title, renderer, canvas, softKey);
		canvas.activeScreen.runLoop();
		int result = canvas.activeScreen.result;
		canvas.activeScreen = null;
		System.gc();
		return result;
	}

	public static String editText(char[] text, char[] title, TextRenderer renderer, GameCanvas canvas, int flags, int maxLength) {
		GameCanvas.keyMap.setTextMode(true, maxLength);
		if (GameCanvas.keyMap.textBuffer.length() > 0) {
			GameCanvas.keyMap.textBuffer.delete(0, GameCanvas.keyMap.textBuffer.length());
		}
		canvas.activeScreen = new ListScreen(3, 5, text, title, renderer, canvas, 4);
		canvas.activeScreen.runLoop();
		GameCanvas.keyMap.setTextMode(false, 0);
		canvas.activeScreen = null;
		System.gc();
		return GameCanvas.keyMap.textBuffer.toString();
	}

	public static void runAndWait(char[] text, char[] title, TextRenderer renderer, Thread waitThread, GameCanvas canvas) throws Exception {
		canvas.activeScreen = new ListScreen(2, 3, text, title, renderer, canvas, -1);
		canvas.repaint();
		canvas.serviceRepaints();
		waitThread.join();
		canvas.activeScreen = null;
		System.gc();
	}

	private ListScreen(int mode, int screenType, char[] text, char[] title, TextRenderer renderer, GameCanvas canvas, int softKey) {
		this.mode = mode;
		this.screenType = screenType;
		this.text = text;
		this.title = title;
		this.softKeyState = (byte) softKey;
		this.renderer = renderer;
		this.canvas = canvas;
		int contentHeight;
		switch (this.screenType) {
			case 0:
				this.originX = 0;
				this.originY = 0;
				this.width = 176 - this.originX * 2;
				this.height = 208 - this.originY - 14;
				break;
			case 1:
				this.originX = GameCanvas.spriteMenu.getFrameWidth(2);
				this.originY = 52;
				this.width = 176 - GameCanvas.spriteMenu.getFrameWidth(2) - 5;
				this.height = 104;
				break;
			case 3:
			case 4:
			case 5:
				this.originX = 10;
				this.originY = 18;
				this.width = 176 - this.originX * 2;
				this.height = 181 - GameCanvas.spriteMenu.getFrameHeight(3);
				break;
			case 7:
				this.originX = 0;
				this.height = 104;
				this.originY = (208 - this.height) >> 1;
				this.width = 176;
				break;
			case 8:
				this.originX = 0;
				this.height = 181;
				this.originY = 13;
				this.width = 176;
				break;
			case 9:
				this.originX = 0;
				this.height = 161;
				this.originY = 23;
				this.width = 176;
				break;
			default:
				break;
		}
		this.centerX = this.originX + (this.width >> 1);
		this.topY = this.originY + 2;
		this.bottomY = (this.originY + this.height) - 2;
		this.arrowCount = 5;
		this.arrowSpan = ((this.arrowCount - 1) << 1) + 1;
		this.innerX = this.originX + 2;
		this.innerY = this.topY + this.arrowCount + 2;
		this.innerWidth = this.width - 4;
		this.innerHeight = ((this.height - 4) - (this.arrowCount << 1)) - 4;
		if (this.screenType == 5) {
			contentWidth = this.innerWidth - 4;
			gap = this.innerX + 2;
		}
		if (this.text != null) {
			this.pages = renderer.wrapLines(this.text, this.innerWidth);
			contentHeight = (this.renderer.height + this.renderer.lineGap) * this.pages.length - this.renderer.lineGap;
		} else {
			contentHeight = 0;
		}
		if (this.screenType == 7) {
			this.height = ((contentHeight + this.renderer.lineGap) + 15) + GameCanvas.spriteMenuItems.getFrameWidth(10) + 4;
			this.originY = (208 - this.height) >> 1;
			this.innerHeight = contentHeight + this.renderer.lineGap;
			this.innerY = this.originY + 2 + 5;
			this.infoY = this.innerY + this.innerHeight + 5;
			this.infoX = (176 - GameCanvas.spriteMenuItems.getFrameWidth(10)) >> 1;
		} else if (this.screenType == 8) {
			contentHeight = (((this.renderer.height << 1) + this.renderer.lineGap + 4) + 7) * GameCanvas.rankEntries.length - 7;
		}
		this.pendingCommand = -1;
		if (contentHeight > this.innerHeight) {
			this.scrollable = true;
		}
		this.visibleCount = this.innerHeight / (this.renderer.height + this.renderer.lineGap);
		switch (this.screenType) {
			case 5:
				this.innerY += (this.innerHeight - contentHeight - buttonHeight - padding) >> 1;
				this.labelY = this.innerY + contentHeight + padding;
				break;
			case 8:
				if (!this.scrollable) {
					this.innerY += (this.innerHeight - contentHeight) >> 1;
				}
				break;
		}
	}

	private void update() {
		GameCanvas.playTrack(GameCanvas.requestedTrack);
		if (GameCanvas.gameState == 2 && GameCanvas.controlMode == 1 && !GameCanvas.isOverlayHidden()) {
			GameCanvas.updateTouchOverlay();
		}
		if (this.scrollable) {
			if (this.pendingCommand == 1) {
				scrollUp();
			} else if (this.pendingCommand == 2) {
				scrollDown();
			}
		}
		switch (this.mode) {
			case 3:
				if (GameCanvas.keyMap.textBuffer.length() == 0) {
					this.softKeyState = 4;
				} else if (GameCanvas.keyMap.textBuffer.length() < 3) {
					this.softKeyState = 8;
				} else if (GameCanvas.keyMap.textBuffer.length() >= 3) {
					this.softKeyState = 9;
				}
				break;
		}
	}

	private void handleKeys() {
		if (GameCanvas.keyMap == null) {
			return;
		}
		while (GameCanvas.keyMap.hasEvents) {
			this.pendingCommand = -1;
			char keyCode = GameCanvas.keyMap.nextKey();
			switch (GameCanvas.keyMap.eventType) {
				case 0:
					switch (keyCode) {
						case '\u0000':
						case '\u0002':
						case '5':
							switch (this.mode) {
								case 0:
									if (this.softKeyState == 1) {
										this.running = false;
									}
									continue;
								case 1:
									this.result = 1;
									this.running = false;
									continue;
								case 3:
									this.running = false;
									continue;
							}
							continue;
						case '\u0001':
							switch (this.mode) {
								case 0:
									if (this.softKeyState == 4) {
										this.running = false;
									}
									continue;
								case 1:
									this.result = 2;
									this.running = false;
									continue;
								case 3:
									deleteChar();
									continue;
							}
							continue;
						case '\u0005':
						case '2':
							if (this.scrollable) {
								this.pendingCommand = 1;
								scrollUp();
							}
							continue;
						case '\u0006':
						case '8':
							if (this.scrollable) {
								this.pendingCommand = 2;
								scrollDown();
							}
							continue;
						case '\t':
							deleteChar();
							continue;
						default:
							continue;
					}
				case 1:
					this.pendingCommand = -1;
					continue;
				default:
					continue;
			}
		}
		GameCanvas.keyMap.eventType = -100;
	}

	private void deleteChar() {
		if (GameCanvas.keyMap.textBuffer != null) {
			if (GameCanvas.keyMap.textBuffer.length() > 0) {
				GameCanvas.keyMap.textBuffer.deleteCharAt(GameCanvas.keyMap.textBuffer.length() - 1);
			} else {
				this.running = false;
			}
		}
	}

	private void scrollDown() {
		this.scrollOffset += 5;
		if (this.screenType == 8) {
			int maxOffset = (GameCanvas.rankEntries.length * ((this.renderer.height << 1) + this.renderer.lineGap + 4 + 7)) - this.innerHeight;
			if (this.scrollOffset >= maxOffset) {
				this.scrollOffset = maxOffset;
			}
		} else {
			int maxOffset = (this.pages.length - this.visibleCount) * (this.renderer.height + this.renderer.lineGap);
			if (this.scrollOffset >= maxOffset) {
				this.scrollOffset = maxOffset;
			}
		}
	}

	private void scrollUp() {
		this.scrollOffset -= 5;
		if (this.scrollOffset < 0) {
			this.scrollOffset = 0;
		}
	}

	private void runLoop() {
		GameCanvas.keyMap.reset();
		GameCanvas.animTime = System.currentTimeMillis();
		GameCanvas.frameAccumulator = 0;
		for (this.running = true; this.running; handleKeys()) {
			GameCanvas.needsRepaint = false;
			// Fixed 40 ms update steps; repaint only after at least one step ran
			GameCanvas.frameAccumulator += GameCanvas.frameDelta();
			while (GameCanvas.frameAccumulator > 40 && this.running) {
				GameCanvas.needsRepaint = true;
				update();
				GameCanvas.frameAccumulator -= 40;
			}
			if (GameCanvas.needsRepaint) {
				this.canvas.repaint();
				this.canvas.serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		GameCanvas.keyMap.reset();
	}

	/** One row of the online ranking */
	public static final class Entry {
		public int rank;
		public String name;
		public String label;
		public int score;
	}
}
