// Stand-in for the maker's servlet framework (pyramid): the context a web application keeps.
package com.fenmedor.pyramid;

import javax.servlet.ServletContext;

public class ServletObjectContext {
	protected ServletContext servletContext;

	public ServletObjectContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public String getRealPath(String path) {
		return servletContext.getRealPath(path);
	}
}
