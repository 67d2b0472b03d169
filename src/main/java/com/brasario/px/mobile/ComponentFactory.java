/*
 * Builds a component from the default configuration, the shared BrasarioPX and the
 * ComponentContext.
 */
package com.brasario.px.mobile;

interface ComponentFactory {
    BaseComponent create(ConfigurationData defaultConfiguration, BrasarioPX px, ComponentContext context);
}
