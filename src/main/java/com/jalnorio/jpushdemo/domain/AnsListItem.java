/*
 * Marks a test-list entry; every field comes from AnsParentItem.
 */
package com.jalnorio.jpushdemo.domain;

public class AnsListItem extends AnsParentItem {
	// 考试列表中的测试数据

}
