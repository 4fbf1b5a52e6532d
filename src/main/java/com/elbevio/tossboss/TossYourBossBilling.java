/*
 * Game state whose create shows a BillingScreen; the other overrides do nothing or return fixed
 * values: never a first run, never free, no levels file.
 */
package com.elbevio.tossboss;

public class TossYourBossBilling extends TossYourBossState{

	@Override
	public void create()
	{
		context.setScreen(new BillingScreen(context));
	}

	@Override
	public void initializeGame()
	{
	}

	@Override
	public boolean isFirstRun()
	{
		return false;
	}

	@Override
	public void setFirstRun(boolean firstRun)
	{
	}

	@Override
	public void purchaseFullVersion()
	{
	}

	@Override
	public boolean isFreeVersion()
	{
		return false;
	}

	@Override
	public String getLevelsFileName()
	{
		return null;
	}

}
