package com.obmenix.isxc.client.tests;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.internal.dialogs.PropertyPageContributorManager;
import org.eclipse.ui.internal.dialogs.PropertyPageManager;
import org.eclipse.ui.model.ContributionComparator;
import org.eclipse.ui.model.IContributionService;
import org.junit.Test;

/**
 * The property dialog's pages, sorted by the comparator the workbench takes from the
 * advisor (as the dialog's tree does; its JFace tree needs an SWT class this SWT lacks), end with
 * the camera security page.
 */
@SuppressWarnings("restriction")
public class PropertyPagesTest {

	/** The element the fragment's two property pages are for. */
	public static class Element {
	}

	/** An empty property page. */
	public static class Page extends PropertyPage {
		protected Control createContents(Composite parent) {
			return new Composite(parent, SWT.NONE);
		}
	}

	@Test
	public void cameraSecurityPageSortsLast() {
		PropertyPageManager pages = new PropertyPageManager();
		PropertyPageContributorManager.getManager().contribute(pages, new Element());
		IPreferenceNode[] nodes = pages.getRootSubNodes();
		assertEquals(2, nodes.length);
		ContributionComparator comparator = ((IContributionService) PlatformUI.getWorkbench().getService(
				IContributionService.class)).getComparatorFor(IContributionService.TYPE_PROPERTY);
		// By label the camera page ("A ...") would come first; either way round it ends last.
		for (Object[] order : new Object[][] { { nodes[0], nodes[1] }, { nodes[1], nodes[0] } }) {
			comparator.sort(null, order);
			List<String> labels = new ArrayList<String>();
			for (Object node : order) {
				labels.add(((IPreferenceNode) node).getLabelText());
			}
			assertEquals(Arrays.asList("B other", "A camera security"), labels);
		}
	}
}
