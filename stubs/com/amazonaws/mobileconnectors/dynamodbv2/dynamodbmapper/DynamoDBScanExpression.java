// Stand-in for the DynamoDB mapper library (not served) and its server: items live in memory.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.Map;

public class DynamoDBScanExpression
{
	String filterExpression;
	Map<String, AttributeValue> expressionAttributeValues;

	public DynamoDBScanExpression withFilterExpression(String filterExpression)
	{
		this.filterExpression = filterExpression;
		return this;
	}

	public DynamoDBScanExpression withExpressionAttributeValues(Map<String, AttributeValue> values)
	{
		this.expressionAttributeValues = values;
		return this;
	}
}
