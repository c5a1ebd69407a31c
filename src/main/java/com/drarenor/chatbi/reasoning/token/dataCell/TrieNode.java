/*
 * A node of an Aho-Corasick trie. It holds child nodes keyed by their character, a failure link,
 * its own character and an optional WordEntity. The failure link is left out of Lombok's toString,
 * equals and hashCode because failure links point to other branches and can form cycles that would
 * recurse without end.
 */
package com.drarenor.chatbi.reasoning.token.dataCell;

import java.util.HashMap;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 前缀树节点
 */
@ToString(exclude = "faileNode")
@EqualsAndHashCode(exclude = "faileNode")
public class TrieNode {

	/**
	 * 子节点的key是下一级节点的字符，value是下级节点。
	 */
	private HashMap<Character, TrieNode> subNodes;

	/**
	 * 当前节点的失败指针(AC自动机)
	 */
	private TrieNode faileNode;
	/**
	 * 指向的字符
	 */
	private char pointChar;

	/**
	 * The word data attached to this node, read and written through the accessors below.
	 */
	private WordEntity entity;


	public HashMap<Character, TrieNode> getSubNodes() {
		return subNodes;
	}

	public TrieNode getFaileNode() {
		return faileNode;
	}

	public char getPointChar() {
		return pointChar;
	}


	public WordEntity getEntity() {
		return entity;
	}

	public void setSubNodes(HashMap<Character, TrieNode> subNodes) {
		this.subNodes = subNodes;
	}

	public void setFaileNode(TrieNode faileNode) {
		this.faileNode = faileNode;
	}

	public void setPointChar(char pointChar) {
		this.pointChar = pointChar;
	}

	public void setEntity(WordEntity entity) {
		this.entity = entity;
	}
}
