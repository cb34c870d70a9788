/*
 * Builds one Animation from a binary stream whose sections must appear in a fixed order: image
 * names with their sub-images, pieces, sprite part tables, sub-parts, blocks, frame parts,
 * actions, two extra short tables and partIndexes. Each section is a count followed by its
 * records, read big-endian through DataInputStream, and images are fetched through ImageManager as
 * their names arrive. A short or malformed stream ends in an exception, and no partial Animation
 * is returned.
 */
package com.torvetec.lib.resource;

import android.util.Log;

import com.torvetec.lib.anim.Animation;
import com.torvetec.lib.anim.Piece;
import com.torvetec.lib.anim.SharedBitmap;
import com.torvetec.lib.anim.SubPart;

/**
 * 动画阅读器<br>
 * 
 */
public final class AnimReader {
	static String tag = "EditorLoad";

	/**
	 * 从文件中读取动画
	 * 
	 * @param stream
	 *            数据源
	 * @param animName
	 *            动画名字
	 * @return 对应的动画对象
	 * @throws Exception
	 *             读取失败
	 */
	public static Animation readAnim(ReadBinStream stream, String animName) throws Exception {
		// 构造一个新的动画对象
		Animation anim = new Animation(animName);
		// 能否正常访问数据源
		if (stream == null) {
			Log.e(tag, "readActorAnim() - > ReadBinStream is null!");
			throw new Exception("ReadBinStream is null when read animation!");
		}

		// 读取图片相关信息
		// 图片个数
		byte imageCount = stream.readByte();
		// The count is a signed byte, so values above 127 read as negative; zero or less leaves
		// both image arrays unset and the loop below does not run.
		if (imageCount > 0) {
			// 分配图像资源空间
			anim.bitmaps = new SharedBitmap[imageCount];
			anim.bitmapGroups = new SharedBitmap[imageCount][];
		} else {
			Log.i(tag, "SpecialAnim : ImageCount == 0!");
		}

		for (short i = 0; i < imageCount; i++) {
			// 图像名字
			String imageName = stream.readString();
			// 从图像管理器中读取动画资源
			anim.bitmaps[i] = ImageManager.getActorImage(anim, imageName);
			byte subImageCount = stream.readByte();// 子图像数量
			// Slot 0 holds the main image, so a sub-image count of 2 gives a group of 3: main,
			// first sub, second sub.
			anim.bitmapGroups[i] = new SharedBitmap[subImageCount + 1];
			anim.bitmapGroups[i][0] = anim.bitmaps[i];
			for (short j = 1; j < subImageCount + 1; j++) {
				String subImageName = stream.readString();
				anim.bitmapGroups[i][j] = ImageManager.getActorImage(anim, subImageName);
			}
		}

		/*
		 * ------------------------------读取图片块----------------------------------------
		 */
		short pieceLength = stream.readShort();
		// Each piece record is one byte and four shorts, 9 bytes; a negative count throws
		// NegativeArraySizeException.
		anim.pieces = new Piece[pieceLength];
		for (short i = 0; i < anim.pieces.length; i++) {
			anim.pieces[i] = new Piece();
			anim.pieces[i].atlasIndex = stream.readByte();

			anim.pieces[i].x = stream.readShort();
			anim.pieces[i].y = stream.readShort();

			anim.pieces[i].width = stream.readShort();
			anim.pieces[i].height = stream.readShort();
		}

		/*
		 * ------------------------------读取部件相关数据----------------------------------------
		 */
		anim.spriteCount = stream.readShort();

		// With a count of zero partCounts stays unset, yet partOffsets below still takes one
		// short, since every offset table here has one more entry than its count.
		if (anim.spriteCount > 0) {
			anim.partCounts = new byte[anim.spriteCount];
			stream.readFully(anim.partCounts);
		}
		anim.partOffsets = new short[anim.spriteCount + 1];
		for (short i = 0; i < anim.partOffsets.length; i++) {
			anim.partOffsets[i] = stream.readShort();
		}

		/*
		 * ------------------------------读取部件----------------------------------------
		 */
		anim.frameTotal = stream.readShort();
		if (anim.frameTotal > 0) {
			// Each sub-part is one byte and three shorts, 7 bytes, the same record frameParts uses
			// below.
			anim.subParts = new SubPart[anim.frameTotal];
			for (short i = 0; i < anim.subParts.length; i++) {
				anim.subParts[i] = new SubPart();
				anim.subParts[i].transform = stream.readByte();
				anim.subParts[i].pieceIndex = stream.readShort();
				anim.subParts[i].offsetX = stream.readShort();
				anim.subParts[i].offsetY = stream.readShort();
			}
		}

		/*
		 * ------------------------------精灵数据----------------------------------------
		 */
		anim.blockCount = stream.readShort();
		// Block tables: 2 info bytes and 1 length byte per block, then blockCount + 1 shorts; 4
		// blocks read 8 bytes, then 4 bytes, then 5 shorts.
		anim.frameInfo = new byte[2 * anim.blockCount];
		stream.readFully(anim.frameInfo);
		anim.frameLengths = new byte[anim.blockCount];
		stream.readFully(anim.frameLengths);
		anim.frameOffsets = new short[anim.blockCount + 1];
		for (short i = 0; i < anim.frameOffsets.length; i++) {
			anim.frameOffsets[i] = stream.readShort();
		}

		/*
		 * ------------------------------读取动画帧----------------------------------------
		 */
		anim.sizeTotal = stream.readShort();
		anim.frameParts = new SubPart[anim.sizeTotal];
		for (short i = 0; i < anim.sizeTotal; i++) {
			anim.frameParts[i] = new SubPart();
			anim.frameParts[i].transform = stream.readByte();
			anim.frameParts[i].pieceIndex = stream.readShort();
			anim.frameParts[i].offsetX = stream.readShort();
			anim.frameParts[i].offsetY = stream.readShort();
		}

		/*
		 * ------------------------------动作数据----------------------------------------
		 */
		anim.actionCount = stream.readShort();
		// Actions follow the block pattern with one info byte each, so 3 actions read 3 bytes, 3
		// bytes, then 4 shorts.
		anim.actionInfo = new byte[anim.actionCount];
		stream.readFully(anim.actionInfo);
		anim.actionFrameCounts = new byte[anim.actionCount];
		stream.readFully(anim.actionFrameCounts);
		anim.actionOffsets = new short[anim.actionCount + 1];
		for (short i = 0; i < anim.actionOffsets.length; i++) {
			anim.actionOffsets[i] = stream.readShort();
		}

		/*
		 * ------------------------------素材数据----------------------------------------
		 */
		anim.widthTotal = stream.readShort();
		// Two shorts per widthTotal unit.
		anim.actionData = new short[2 * anim.widthTotal];
		for (short i = 0; i < anim.actionData.length; i++) {
			anim.actionData[i] = stream.readShort();
		}
		anim.heightTotal = stream.readShort();
		anim.pieceCount = stream.readShort();
		// Both counts are read before either array; the stream then holds 4 shorts per heightTotal
		// unit, followed by 4 per pieceCount unit.
		anim.extraOffsets = new short[4 * anim.heightTotal];
		anim.extraData = new short[4 * anim.pieceCount];
		for (short i = 0; i < anim.extraOffsets.length; i++) {
			anim.extraOffsets[i] = stream.readShort();
		}
		for (short i = 0; i < anim.extraData.length; i++) {
			anim.extraData[i] = stream.readShort();
		}

		/*
		 * ------------------------------顶点数据----------------------------------------
		 */
		anim.actionDataSize = stream.readShort();
		// Five bytes per actionDataSize entry.
		anim.partIndexes = new byte[5 * anim.actionDataSize];
		// readFully either fills the whole array or throws EOFException.
		stream.readFully(anim.partIndexes);
		anim.markLoaded();
		anim.applyScale();
		return anim;
	}

}
