/*
 * Builds the syntax submit template generator by loading its class by name through the current
 * thread's context class loader and calling its public four-argument constructor. The arguments
 * are passed in the same order as the parameter types. The result is returned as a
 * TemplateGeneratorInterface.
 */
package com.qualara.work.spssb;

import com.qualara.cmor.generation.ModeledObjectManager;
import com.qualara.repository.execution.TemplateGeneratorInterface;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.Resource;

import java.lang.reflect.Constructor;
import java.util.Locale;

/**
 * Creates the syntax submit template generator by reflection.
 */
public class SyntaxSubmitTemplateGeneratorFactory
{
    
    public static TemplateGeneratorInterface createTemplateGenerator(IdentificationSpecifier identificationSpecifier,
                ModeledObjectManager modeledObjectManager,
                Resource resource, 
                Locale locale) throws Exception
    {
        Class[] types = new Class[4];
        
        types[0] = IdentificationSpecifier.class;
        types[1] = ModeledObjectManager.class;
        types[2] = Resource.class;
        types[3] = Locale.class;
        
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        
        // Loading, constructor lookup and instantiation failures all surface as checked exceptions
        // from this method, and an exception thrown inside the constructor arrives wrapped by
        // reflection.
        Class generatorClass = classLoader.loadClass("com.qualara.repository.execution.statistics.SyntaxSubmitTemplateGenerator");
        
        // The generator class must declare a public constructor taking exactly these four types in
        // this order.
        Constructor cons = generatorClass.getConstructor(types);
        
        Object[] args = new Object[4];
        
        args[0] = identificationSpecifier;
        args[1] = modeledObjectManager;
        args[2] = resource;
        args[3] = locale;
        
        return (TemplateGeneratorInterface) cons.newInstance(args);
    }
}
