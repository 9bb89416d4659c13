/*
 * Exposes the upgrader at /upgrade. POST resolves the product parameter and, when
 * UpgradeService.initiate accepts it, starts a manual upgrade against this server's base URL; GET
 * writes that product's upgrade status to the response. Both use the shared UpgradeService
 * instance, which destroy shuts down together with the servlet.
 */
package com.rennero.upgrader;

import com.rennero.upgrader.models.Product;
import com.rennero.upgrader.models.UpgradeType;
import com.rennero.upgrader.services.UpgradeService;
import com.rennero.upgrader.utils.HttpUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/upgrade")
public class UpgraderServlet extends HttpServlet {

	private UpgradeService upgradeService = UpgradeService.INSTANCE;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// An unknown or missing product parameter throws before the service is called, so no
		// upgrade is started.
		Product product = Product.fromName(request.getParameter("product"));
		// upgrade runs only when initiate returns true; this method writes nothing to the response
		// in either case.
		if(upgradeService.initiate(product)) upgradeService.upgrade(product, HttpUtils.getBaseUrl(request), UpgradeType.MANUAL);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		upgradeService.getUpgradeStatus(Product.fromName(request.getParameter("product")), response);
	}

	@Override
	public void destroy() {
		super.destroy();
		upgradeService.destroy();
	}

}
