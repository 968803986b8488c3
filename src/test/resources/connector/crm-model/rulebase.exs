<?xml version="1.0" encoding="UTF-8"?>
<!-- One screen asking for the applicant's name. -->
<interactive-components xml:lang="en-US" connection-supports-checkpoints="true">
  <screen-set>
    <screen id="s_applicant" title="About you" entity="global" action="Submit" auto="false">
      <input-control type="Text" entity="global" attr="applicant_name" input-type="Textbox" what-if-use="none">
        <caption>What is your name?</caption>
        <state-condition default="enabled"/>
      </input-control>
    </screen>
  </screen-set>
  <screen-order-set>
    <screen-order id="Main" entity="global" title="Application">
      <goal-set>
        <goal id="is_member" ent="global"/>
      </goal-set>
      <items>
        <screen ref="s_applicant"/>
      </items>
    </screen-order>
  </screen-order-set>
  <document-set/>
</interactive-components>
