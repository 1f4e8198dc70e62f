package com.branenia.sdk.cache.greendao;

import com.branenia.localhost.open_clove_demo.dao.APCachedRequestDao;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.WhereCondition;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class GreenDAOUtility {

    /**
     * field is a Property constant of a DAO's Properties class. A Date property takes an ISO-8601
     * value such as 2026-12-17T19:39:01Z; a value that does not parse is an IllegalArgumentException.
     */
    public static WhereCondition processParams(Field field, String value) throws IllegalAccessException {
        Property property = (Property) field.get(null);
        if (property.type == Date.class) {
            try {
                return property.eq(Date.from(Instant.parse(value)));
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("Not an ISO-8601 date: " + value, e);
            }
        }
        return property.eq(value);
    }

    /**
     * Keys are APCachedRequestDao.Properties names (Scope, Type, ...); an unknown key is an
     * IllegalArgumentException.
     */
    public static void processAPCachedRequestParams(List<WhereCondition> conditions, Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                conditions.add(processParams(APCachedRequestDao.Properties.class.getField(entry.getKey()), entry.getValue()));
            } catch (NoSuchFieldException | IllegalAccessException e) {
                throw new IllegalArgumentException("No APCachedRequest property " + entry.getKey(), e);
            }
        }
    }
}
