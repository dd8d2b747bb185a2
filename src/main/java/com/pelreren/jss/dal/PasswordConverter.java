/*
 * JPA attribute converter that stores a String attribute encrypted, encrypting on write and
 * decrypting on read through the password helper it fetches from SpringBridge on every call.
 */
package com.pelreren.jss.dal;

import com.pelreren.jss.spring.SpringBridge;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter
public class PasswordConverter implements AttributeConverter<String, String>
{

	@Override
	public String convertToDatabaseColumn(String attribute)
	{
		return SpringBridge.beans().getPasswordHelper().encryptPassword(attribute);
	}

	@Override
	public String convertToEntityAttribute(String dbData)
	{
		return SpringBridge.beans().getPasswordHelper().decryptPassword(dbData);
	}

}
