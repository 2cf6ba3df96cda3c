/*
 * A named value used in expression evaluation. It carries a Type telling where the value comes
 * from, and a flag for whether it has been assigned.
 */
package com.dc.bicenter.expression;

import java.io.Serializable;

public class Variable implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		/** 未知对象 */
		unknow,

		/** 数值变量 */
		var,

		/** 请求上下文 */
		request,

		/** 会话上下文 */
		session,

		/** 单元格几何对象 */
		cell,

		/** 单元格区域，用于解析函数参数 */
		cell_range,

		/** 取一个表的某个字段的值 */
		report_ref,

		/** 上下文相关数据集取值 */
		ds_val,

		/** 上下文无关数据集取值 */
		context_free_ds_val,

		/** 上下文相关数据集函数取值 */
		ds_func,

		/** 分组数据集聚合取值 */
		ds_group_func,

		/** Java 字典类型 */
		dictionary
	}

	private boolean set = false;

	private String key;

	private Object value;

	private Type type;

	public Variable(String key, Type type) {
		this.key = key;
		this.type = type;
	}

	/**
	 * For context_free_ds_val the flag is ignored, so a null value also counts as assigned.
	 */
	public boolean isSet() {
		// 上下文无关数据集变量在值仍为数据集定义时视为未赋值
		if (type == Type.context_free_ds_val) {
			return !(value instanceof Expression.ContextFreeDatasetDefine);
		} else {
			return set;
		}
	}

	public void reset() {
		value = null;
		set = false;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Assigning marks the variable as set even when value is null; reset clears both.
	 */
	public void setValue(Object value) {
		this.value = value;
		this.set = true;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

}
