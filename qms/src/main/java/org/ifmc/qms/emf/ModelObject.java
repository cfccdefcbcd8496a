package org.ifmc.qms.emf;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * The base of the framework's small EMF models (product, project): their packages are built in code, and
 * each object keeps its features reflectively and answers its interface through {@link #get(String)}.
 */
public abstract class ModelObject extends DynamicEObjectImpl {

	/** The feature's value; an enumeration's value as its Java constant. */
	protected Object get(String feature) {
		Object value = eGet(eClass().getEStructuralFeature(feature));
		return value instanceof EEnumLiteral ? ((EEnumLiteral) value).getInstance() : value;
	}

	/** Sets the feature; an enumeration's Java constant is kept as its literal of the package. */
	protected void set(String feature, Object value) {
		EStructuralFeature f = eClass().getEStructuralFeature(feature);
		if (f.getEType() instanceof EEnum && value != null) {
			value = ((EEnum) f.getEType()).getEEnumLiteralByLiteral(((Enumerator) value).getLiteral());
		}
		eSet(f, value);
	}

	protected boolean isSet(String feature) {
		return eIsSet(eClass().getEStructuralFeature(feature));
	}

	/** Creates one model object for an EClass of the package. */
	public interface Creator {
		ModelObject create(EClass eClass);
	}

	public static EPackage createPackage(String name, String nsURI, final Creator creator) {
		EPackage p = EcoreFactory.eINSTANCE.createEPackage();
		p.setName(name);
		p.setNsPrefix(name);
		p.setNsURI(nsURI);
		p.setEFactoryInstance(new EFactoryImpl() {
			@Override
			public org.eclipse.emf.ecore.EObject create(EClass eClass) {
				ModelObject o = creator.create(eClass);
				o.eSetClass(eClass);
				return o;
			}
		});
		return p;
	}

	public static EClass createClass(EPackage p, String name) {
		EClass c = EcoreFactory.eINSTANCE.createEClass();
		c.setName(name);
		p.getEClassifiers().add(c);
		return c;
	}

	public static EAttribute attribute(EClass c, String name, EDataType type) {
		EAttribute a = EcoreFactory.eINSTANCE.createEAttribute();
		a.setName(name);
		a.setEType(type);
		c.getEStructuralFeatures().add(a);
		return a;
	}

	public static void containment(EClass c, String name, EClass type, boolean many) {
		EReference r = EcoreFactory.eINSTANCE.createEReference();
		r.setName(name);
		r.setEType(type);
		r.setContainment(true);
		r.setUpperBound(many ? -1 : 1);
		c.getEStructuralFeatures().add(r);
	}

	/** A list of objects held elsewhere (or nowhere), such as the answers selected among a question's answers. */
	public static void references(EClass c, String name, EClass type) {
		EReference r = EcoreFactory.eINSTANCE.createEReference();
		r.setName(name);
		r.setEType(type);
		r.setTransient(true);
		r.setUpperBound(-1);
		c.getEStructuralFeatures().add(r);
	}

	/** An enumeration constant whose name is its literal. */
	public interface Literal extends Enumerator {
		String name();

		@Override
		default String getName() {
			return name();
		}

		@Override
		default String getLiteral() {
			return name();
		}
	}

	/** An enumeration of the package whose literals are the given Java enum constants. */
	public static EEnum enumeration(EPackage p, String name, Enumerator[] values) {
		EEnum e = EcoreFactory.eINSTANCE.createEEnum();
		e.setName(name);
		for (Enumerator v : values) {
			EEnumLiteral l = EcoreFactory.eINSTANCE.createEEnumLiteral();
			l.setName(v.getName());
			l.setLiteral(v.getLiteral());
			l.setValue(v.getValue());
			l.setInstance(v);
			e.getELiterals().add(l);
		}
		p.getEClassifiers().add(e);
		return e;
	}
}
