/*
 * Reads the text file for BattleCanvas.sceneIndex and fills arrays describing one scene: table
 * rectangles, placed element images, nodes, a tile map, an optional choice and cue section picked
 * by BattleCanvas.sceneFlags, and per-node dialog lines. loadScene clears every field, cuts the
 * text between marker pairs such as SCEH and SCEE, and reads KEY=value fields with
 * TableParser.substringBetween. Repeated records end with ';', and each loop moves its offset one
 * past the next ';' so the following lookups start at the next record. It also sets
 * BattleCanvas.eventRunning from the scene flag.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SceneLoader {
	String sceneText;
	String sceneName;
	byte level = 1;
	short[] startPos;
	/**
	 * One x,y pair per hero; loadScene writes rows 0 to 2, so BattleCanvas.heroCount must be at
	 * least 3.
	 */
	short[][] rolePositions;
	private String tableText;
	int tableCount = 0;
	/**
	 * Rows 0 to tableCount-1 are tables and the rest elements; columns come from TBT, TBX, TBY,
	 * TBW and TBH, and the sixth is set only for elements, to 0 or 8192.
	 */
	int[][] tableEntries;
	String[] tableNames;
	int[] nameRangeX;
	int[] nameRangeY;
	int[] nameX;
	int[] nameY;
	private String nodeData;
	String[] nodeNames;
	String[] nodePaths;
	short nodeCount = 0;
	/**
	 * Per node: [0] IPX, [1] IPY, [2] SFW, [3] SFH; choiceBounds uses the same layout.
	 */
	short[][] nodeBounds;
	short[] nodeFrames;
	short[] nodeWeights;
	private String[] nodeIcons;
	short mapWidth;
	short mapHeight;
	String musicName;
	private String mapData;
	/**
	 * Indexed [row][column]: mapHeight rows of mapWidth tiles.
	 */
	byte[][] mapTiles;
	byte choiceCount;
	String[] choiceNames;
	String[] choicePaths;
	short[][] choiceBounds;
	short[] choiceFrames;
	short[] choiceWeights;
	private String[] choiceIcons;
	int cueCount;
	String[] cueTexts;
	int elementCount;
	private byte imageCount;
	private String elementData;
	Image[] elementImages;
	int[] elementWidths;
	int[] elementHeights;
	private byte[] elementIds;
	private String elementIndexData;
	int[] elementY;
	int[] elementImageIndex;
	private String dialogData;
	String[][] dialogTexts;
	String subtitle;
	String musicPath;

	public SceneLoader() {
		this.startPos = new short[2];
		this.rolePositions = new short[BattleCanvas.heroCount][2];
	}

	/**
	 * Optional parts such as elements, choices and cues stay null or zero when the scene text
	 * lacks them, because every field is cleared first.
	 */
	final void loadScene() {
		this.sceneText = null;
		this.sceneName = null;
		this.level = 1;
		this.startPos = new short[2];
		this.rolePositions = new short[BattleCanvas.heroCount][2];
		this.tableText = null;
		this.tableCount = 0;
		this.tableEntries = null;
		this.nodeData = null;
		this.nodeNames = null;
		this.nodePaths = null;
		this.nodeCount = 0;
		this.nodeBounds = null;
		this.nodeFrames = null;
		this.nodeIcons = null;
		this.nodeWeights = null;
		this.mapWidth = 0;
		this.mapHeight = 0;
		this.mapData = null;
		this.mapTiles = null;
		this.choiceCount = 0;
		this.choiceNames = null;
		this.choicePaths = null;
		this.choiceBounds = null;
		this.choiceFrames = null;
		this.choiceWeights = null;
		this.choiceIcons = null;
		this.cueCount = 0;
		this.cueTexts = null;
		this.elementCount = 0;
		this.imageCount = 0;
		this.elementData = null;
		this.elementImages = null;
		this.elementWidths = null;
		this.elementHeights = null;
		this.elementIds = null;
		this.elementIndexData = null;
		this.elementY = null;
		this.elementImageIndex = null;
		this.dialogData = null;
		this.dialogTexts = null;
		this.tableNames = null;
		this.nameRangeX = null;
		this.nameRangeY = null;
		this.nameX = null;
		this.nameY = null;
		int cursor = 0;
		// readResource gives an empty string when the file is missing or cannot be read.
		this.sceneText = this.readResource(new StringBuffer("/scene/scene_").append(BattleCanvas.sceneIndex).append(".txt").toString());
		this.sceneText = TableParser.substringBetween(this.sceneText, "SCEH", "SCEE", 0);
		this.sceneName = TableParser.substringBetween(this.sceneText, "SN=", ",", 0);
		// The code treats a null from substringBetween as an absent key; for keys parsed directly
		// like this one, a null makes the parse call throw NumberFormatException and the load
		// stops.
		this.level = Byte.parseByte(TableParser.substringBetween(this.sceneText, "LEV=", ";", 0));
		this.musicPath = new StringBuffer("/sound/").append(TableParser.substringBetween(this.sceneText, "MUSIC=", ";", 0)).append(".mid").toString();
		this.startPos[0] = Short.parseShort(TableParser.substringBetween(this.sceneText, "SMIX=", ";", 0));
		this.startPos[1] = Short.parseShort(TableParser.substringBetween(this.sceneText, "SMIY=", ";", 0));
		// The first two role coordinate pairs end at ',' and the third pair at ';'.
		this.rolePositions[0][0] = Short.parseShort(TableParser.substringBetween(this.sceneText, "roleX1=", ",", 0));
		this.rolePositions[0][1] = Short.parseShort(TableParser.substringBetween(this.sceneText, "roleY1=", ",", 0));
		this.rolePositions[1][0] = Short.parseShort(TableParser.substringBetween(this.sceneText, "roleX2=", ",", 0));
		this.rolePositions[1][1] = Short.parseShort(TableParser.substringBetween(this.sceneText, "roleY2=", ",", 0));
		this.rolePositions[2][0] = Short.parseShort(TableParser.substringBetween(this.sceneText, "roleX3=", ";", 0));
		this.rolePositions[2][1] = Short.parseShort(TableParser.substringBetween(this.sceneText, "roleY3=", ";", 0));
		this.tableText = TableParser.substringBetween(this.sceneText, "TDH", "TDE", 0);
		this.tableCount = Integer.parseInt(TableParser.substringBetween(this.sceneText, "TDA=", ";", 0));
		// EA is optional; without it elementCount stays 0 and no element arrays are made.
		if(TableParser.substringBetween(this.sceneText, "EA=", ";", 0) != null) {
			this.elementCount = Integer.parseInt(TableParser.substringBetween(this.sceneText, "EA=", ";", 0));
		}

		if(this.elementCount != 0) {
			this.elementData = TableParser.substringBetween(this.sceneText, "EH", "EE", 0);
			this.imageCount = Byte.parseByte(TableParser.substringBetween(this.sceneText, "ETA=", ";", 0));
			this.elementIndexData = TableParser.substringBetween(this.sceneText, "EUH", "EUE", 0);
			this.elementIds = new byte[this.imageCount];
			this.elementImages = new Image[this.imageCount];
			this.elementWidths = new int[this.imageCount];
			this.elementHeights = new int[this.imageCount];
			this.elementY = new int[this.elementCount];
			this.elementImageIndex = new int[this.elementCount];

			for(int index = 0; index < this.imageCount; ++index) {
				// each id follows a one-character separator and ends at the next comma
				int start = cursor + 1;
				// Example: ",5,12," gives ids 5 and 12: start 1 reads up to the comma at 2, then
				// start 3 reads up to the comma at 5.
				cursor = this.elementIndexData.indexOf(",", start);
				this.elementIds[index] = Byte.parseByte(this.elementIndexData.substring(start, cursor));

				try {
					this.elementImages[index] = Image.createImage(new StringBuffer("/scene_element/").append(this.elementIds[index]).append(".png").toString());
				} catch (IOException e) {
					System.out.println("scene source load error");
				}

				this.elementWidths[index] = this.elementImages[index].getWidth();
				this.elementHeights[index] = this.elementImages[index].getHeight();
			}
		}

		// Allocated even when elementCount is 0; element rows follow the table rows.
		this.tableEntries = new int[this.tableCount + this.elementCount][6];
		this.tableNames = new String[this.tableCount];
		this.nameX = new int[this.tableCount];
		this.nameY = new int[this.tableCount];
		this.nameRangeX = new int[this.tableCount];
		this.nameRangeY = new int[this.tableCount];
		int offset = 0;

		for(int index = 0; index < this.tableCount; ++index) {
			this.tableEntries[index][0] = Integer.parseInt(TableParser.substringBetween(this.tableText, "TBT=", ",", offset));
			this.tableEntries[index][1] = Integer.parseInt(TableParser.substringBetween(this.tableText, "TBX=", ",", offset));
			this.tableEntries[index][2] = Integer.parseInt(TableParser.substringBetween(this.tableText, "TBY=", ",", offset));
			this.tableEntries[index][3] = Integer.parseInt(TableParser.substringBetween(this.tableText, "TBW=", ",", offset));
			this.tableEntries[index][4] = Integer.parseInt(TableParser.substringBetween(this.tableText, "TBH=", ",", offset));
			this.tableNames[index] = TableParser.substringBetween(this.tableText, "NMIX=", ",", offset);
			// NMIX is kept both as text in tableNames and as a number in nameX; without it the
			// four name fields stay 0.
			if(this.tableNames[index] != null) {
				this.nameX[index] = Integer.parseInt(TableParser.substringBetween(this.tableText, "NMIX=", ",", offset));
				this.nameY[index] = Integer.parseInt(TableParser.substringBetween(this.tableText, "NMIY=", ",", offset));
				this.nameRangeX[index] = Integer.parseInt(TableParser.substringBetween(this.tableText, "NMRX=", ",", offset));
				this.nameRangeY[index] = Integer.parseInt(TableParser.substringBetween(this.tableText, "NMRY=", ";", offset));
			}

			offset = this.tableText.indexOf(";", offset) + 1;
		}

		offset = 0;

		for(int index = 0; index < this.elementCount; ++index) {
			// ET indexes elementImages, so it must be below imageCount.
			this.elementImageIndex[index] = Integer.parseInt(TableParser.substringBetween(this.elementData, "ET=", ",", offset));
			this.tableEntries[this.tableCount + index][0] = -1;
			this.tableEntries[this.tableCount + index][1] = Integer.parseInt(TableParser.substringBetween(this.elementData, "EX=", ",", offset));
			this.elementY[index] = Integer.parseInt(TableParser.substringBetween(this.elementData, "EY=", ",", offset));
			this.tableEntries[this.tableCount + index][3] = this.elementImages[this.elementImageIndex[index]].getWidth();
			this.tableEntries[this.tableCount + index][4] = this.elementImages[this.elementImageIndex[index]].getHeight();
			// The record text from ET up to ';' is scanned for ETI to choose the sixth column.
			String entry = TableParser.substringBetween(this.elementData, "ET", ";", offset);
			if(entry.indexOf("ETI") == -1) {
				this.tableEntries[this.tableCount + index][5] = 0;
			} else {
				this.tableEntries[this.tableCount + index][5] = 8192;
			}

			// Images at least 12 high get a row starting 12 below EY with the height reduced by
			// 10; shorter ones get height 0 and y stays 0. Example: EY 40 and an image 16 high
			// give y 52 and height 6.
			if(this.tableEntries[this.tableCount + index][4] >= 12) {
				this.tableEntries[this.tableCount + index][2] = this.elementY[index] + 7 + 5;
				this.tableEntries[this.tableCount + index][4] -= 10;
			} else {
				this.tableEntries[this.tableCount + index][4] = 0;
			}

			offset = this.elementData.indexOf(";", offset) + 1;
		}

		this.nodeData = TableParser.substringBetween(this.sceneText, "NCH", "NCE", 0);
		this.nodeCount = Short.parseShort(TableParser.substringBetween(this.sceneText, "NA=", ";", 0));
		this.nodeNames = new String[this.nodeCount];
		this.nodePaths = new String[this.nodeCount];
		this.nodeBounds = new short[this.nodeCount][4];
		this.nodeFrames = new short[this.nodeCount];
		this.nodeWeights = new short[this.nodeCount];
		this.nodeIcons = new String[this.nodeCount];
		offset = 0;

		// Each node record ends with NIWV and its ';'.
		for(int index = 0; index < this.nodeCount; ++index) {
			this.nodeNames[index] = TableParser.substringBetween(this.nodeData, "NN=", ",", offset);
			this.nodePaths[index] = TableParser.substringBetween(this.nodeData, "NPU=", ",", offset);
			this.nodeBounds[index][2] = Short.parseShort(TableParser.substringBetween(this.nodeData, "SFW=", ",", offset));
			this.nodeBounds[index][3] = Short.parseShort(TableParser.substringBetween(this.nodeData, "SFH=", ",", offset));
			this.nodeBounds[index][0] = Short.parseShort(TableParser.substringBetween(this.nodeData, "IPX=", ",", offset));
			this.nodeBounds[index][1] = Short.parseShort(TableParser.substringBetween(this.nodeData, "IPY=", ",", offset));
			this.nodeFrames[index] = Short.parseShort(TableParser.substringBetween(this.nodeData, "PF=", ",", offset));
			this.nodeIcons[index] = TableParser.substringBetween(this.nodeData, "NIS=", ",", offset);
			this.nodeWeights[index] = Short.parseShort(TableParser.substringBetween(this.nodeData, "NIWV=", ";", offset));
			offset = this.nodeData.indexOf(";", offset) + 1;
		}

		// SMHA gives the column count and SMVA the row count.
		this.mapWidth = Short.parseShort(TableParser.substringBetween(this.sceneText, "SMHA=", ";", 0));
		this.mapHeight = Short.parseShort(TableParser.substringBetween(this.sceneText, "SMVA=", ";", 0));
		this.musicName = TableParser.substringBetween(this.sceneText, "SMU=", ";", 0);
		this.mapTiles = new byte[this.mapHeight][this.mapWidth];
		this.mapData = TableParser.substringBetween(this.sceneText, "SMDH", "SMDE", 0);
		offset = 0;

		// Tiles use the same separator-then-comma layout as the element ids, read row by row, so
		// the data needs mapWidth times mapHeight values, each within -128 to 127.
		for(int row = 0; row < this.mapHeight; ++row) {
			for(int col = 0; col < this.mapWidth; ++col) {
				int start = offset + 1;
				offset = this.mapData.indexOf(",", start);
				this.mapTiles[row][col] = Byte.parseByte(this.mapData.substring(start, offset));
			}
		}

		byte sceneFlag = BattleCanvas.sceneFlags[BattleCanvas.sceneIndex];
		// Example: flag 2 selects the text between S2H and S2E.
		String section = TableParser.substringBetween(this.sceneText, new StringBuffer("S").append(sceneFlag).append("H").toString(), new StringBuffer("S").append(sceneFlag).append("E").toString(), 0);
		// eventRunning ends up true only for flags 1 to 9.
		if(sceneFlag < 0) {
			BattleCanvas.eventRunning = false;
		} else if(sceneFlag >= 10) {
			BattleCanvas.eventRunning = false;
		} else if(sceneFlag != 0) {
			BattleCanvas.eventRunning = true;
		} else if(sceneFlag == 0) {
			BattleCanvas.eventRunning = false;
		}

		if(section != null) {
			// Any occurrence of CS in the section turns on choice parsing; the count runs from CS=
			// to ':'.
			if(section.indexOf("CS") != -1) {
				this.choiceCount = Byte.parseByte(TableParser.substringBetween(section, "CS=", ":", 0));
				this.choiceNames = new String[this.choiceCount];
				this.choicePaths = new String[this.choiceCount];
				this.choiceBounds = new short[this.choiceCount][4];
				this.choiceFrames = new short[this.choiceCount];
				this.choiceWeights = new short[this.choiceCount];
				this.choiceIcons = new String[this.choiceCount];
				offset = 0;

				for(int index = 0; index < this.choiceCount; ++index) {
					this.choiceNames[index] = TableParser.substringBetween(section, "NN=", ",", offset);
					this.choicePaths[index] = TableParser.substringBetween(section, "NPU=", ",", offset);
					this.choiceBounds[index][2] = Short.parseShort(TableParser.substringBetween(section, "SFW=", ",", offset));
					this.choiceBounds[index][3] = Short.parseShort(TableParser.substringBetween(section, "SFH=", ",", offset));
					this.choiceBounds[index][0] = Short.parseShort(TableParser.substringBetween(section, "IPX=", ",", offset));
					this.choiceBounds[index][1] = Short.parseShort(TableParser.substringBetween(section, "IPY=", ",", offset));
					this.choiceFrames[index] = Short.parseShort(TableParser.substringBetween(section, "PF=", ",", offset));
					this.choiceWeights[index] = Short.parseShort(TableParser.substringBetween(section, "NIWV=", ";", offset));
					this.choiceIcons[index] = TableParser.substringBetween(section, "NIS=", ",", offset);
					offset = section.indexOf(";", offset) + 1;
				}
			}

			// Cues are the bracketed texts; each step moves the offset one past the next ']'.
			if(section.indexOf("CE") != -1) {
				this.cueCount = Integer.parseInt(TableParser.substringBetween(section, "CE=", ":", 0));
				this.cueTexts = new String[this.cueCount];
				offset = 0;

				for(int index = 0; index < this.cueCount; ++index) {
					this.cueTexts[index] = TableParser.substringBetween(section, "[", "]", offset);
					offset = section.indexOf("]", offset) + 1;
				}
			}
		}

		this.dialogData = TableParser.substringBetween(this.sceneText, "NDH", "NDE", 0);
		// Ten line slots per node, so dialog rows follow nodeCount.
		this.dialogTexts = new String[this.nodeCount][10];

		for(int node = 0; node < this.nodeCount; ++node) {
			for(int line = 0; line < 10; ++line) {
				this.dialogTexts[node][line] = TableParser.substringBetween(this.dialogData, new StringBuffer(String.valueOf(node)).append("_").append(line).append("=").toString(), ";", 0);
			}
		}

	}

	/**
	 * Returns the resource as one UTF-8 string, or an empty string when it is missing or reading
	 * throws. Dropping bytes 13 and 10 before decoding cannot split a character, since UTF-8
	 * multi-byte sequences use only bytes of 128 and above.
	 */
	private String readResource(String path) {
		String text = "";
		InputStream input;
		if((input = this.getClass().getResourceAsStream(path)) != null) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			try {
				int read;
				// line breaks are dropped
				while((read = input.read()) != -1) {
					if(read != 13 && read != 10) {
						output.write(read);
					}
				}

				byte[] bytes = output.toByteArray();
				text = new String(bytes, "UTF-8");
				input.close();
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return text;
	}
}
