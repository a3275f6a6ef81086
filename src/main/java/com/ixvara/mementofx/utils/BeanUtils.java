/*
 * Builds a ControlsFX BeanProperty for one named JavaBean property of an object, using the given
 * title as its display name.
 */
package com.ixvara.mementofx.utils;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import org.controlsfx.property.BeanProperty;

public class BeanUtils {

    public static BeanProperty createBeanProperty(Object bean, String propertyName, String propertyTitle) {
        try {
            // The getter and setter are found by JavaBeans naming on the bean's runtime class. If
            // they are missing, an IntrospectionException is raised and rethrown unchecked.
            PropertyDescriptor propertyDescriptor = new PropertyDescriptor(propertyName, bean.getClass());
            propertyDescriptor.setDisplayName(propertyTitle);
            return new BeanProperty(bean, propertyDescriptor);

        } catch (IntrospectionException e) {
            throw new RuntimeException(e);
        }
    }

}
