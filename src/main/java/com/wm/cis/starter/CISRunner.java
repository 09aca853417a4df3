package com.wm.cis.starter;

public class CISRunner extends Thread
{
	
	private String[] productsToExecute = null;
	
	private boolean executeSequentially = true; 
	
  public static final String TRIGGER_NAME="CISRunner";
  
  /**
   * 
   * @param productsToExecute - List of products to execute
   * @param executeSequentially - If true then products execute sequentially, else in parallel
   */
  public CISRunner(String[] productsToExecute, boolean executeSequentially)
  {
  	this.productsToExecute =productsToExecute;
  	this.executeSequentially = executeSequentially;
  }
  
	
	/**
	 * Starts a ProductCISRunner thread for each product, one after another or in parallel,
	 * and waits for all of them to finish
	 */
	@Override
	public void run()
	{
		try
		{
				ProductCISRunner productCIS[] = new ProductCISRunner[productsToExecute.length];
				
				for(int i = 0;i < productsToExecute.length;i++)
				{
					productCIS[i] = new ProductCISRunner(productsToExecute[i].trim());
				}
				
				for(int j = 0;j < productCIS.length;j++)
				{		
					productCIS[j].start();
					
					if(executeSequentially)
						productCIS[j].join();
				}
				
				if(!executeSequentially)
				{
					for(int k = 0;k < productCIS.length;k++)
					{
						productCIS[k].join();
					}
				}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
}
